/*
 * Lets the user build a list of drugs, by typing a search or by scanning barcodes, and then sends
 * that list on to the confirm screen. onCreate calls loadData first, which creates the lists that
 * setupViews hands to both adapters, and only then builds the ScannerController on a view from the
 * layout. A scanned text goes from onBarcodeScanned through handleBarcode to a database lookup,
 * and ends either in addDrugToSelection or in the unknown-barcode dialog. selectedDrugs is one
 * list shared by the adapters and, on continue, by the DrugCart singleton. An OK result from the
 * next screen closes this one with OK as well.
 */
package ve.jmtsolutiontechnologyca.veqr.activities.special.salud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import vendor.scan.vision.barcode.event.ScanEvent;
import vendor.scan.vision.barcode.result.ScanResult;
import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.adapters.DrugSearchAdapter;
import ve.jmtsolutiontechnologyca.veqr.adapters.SelectedDrugAdapter;
import ve.jmtsolutiontechnologyca.veqr.listeners.ScanCallback;
import ve.jmtsolutiontechnologyca.veqr.managers.DataProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseProvider;
import ve.jmtsolutiontechnologyca.veqr.services.DrugCart;
import ve.jmtsolutiontechnologyca.veqr.services.InactivityTimer;
import ve.jmtsolutiontechnologyca.veqr.model.Size;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.holders.HeaderViewHolder;
import ve.jmtsolutiontechnologyca.veqr.utilities.AppUtils;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;
import ve.jmtsolutiontechnologyca.veqr.utilities.ScannerController;

public class SaludDrugSelect extends AppCompatActivity implements ScanCallback {

    private RegisterModel registerModel;
    private EditText searchField;
    private TextView hintView;
    private ImageView searchIcon;
    private ImageView qrIcon;
    private ImageView searchClearIcon;
    private FloatingActionButton continueButton;
    private RelativeLayout drugListLayout;
    private LinearLayout searchLine;
    private int iconWidthPx;
    private int iconHeightPx;
    private RelativeLayout scannerContent;
    private LinearLayout filterLayout;
    /**
     * True while the scanner panel is open. The QR icon sets it and the close button clears it,
     * and onResume reads it to decide whether to restart the camera.
     */
    private Boolean scannerActive;
    /**
     * Holds the barcode that had no database match, so the result dialog's accept button can add a
     * drug carrying that code.
     */
    private String lastScannedCode;
    private AlertDialog resultDialog;
    private ScannerController scannerController;
    /**
     * The same list object is read by both adapters and later put into DrugCart, so any change to
     * it shows up in all three places.
     */
    private List<Drug> selectedDrugs;
    private List<Drug> allDrugs;
    private DrugSearchAdapter searchAdapter;
    private SelectedDrugAdapter selectedAdapter;

    /**
     * A null drug is ignored. A drug is matched through Drug equality. On a repeat, the stored
     * count plus one is written onto the passed object, and that object replaces the stored one at
     * the top. For example, a stored count of 2 becomes 3. A new drug keeps whatever count it
     * already carries.
     */
    private void addDrugToSelection(Drug drug) {
        if (drug != null) {
            // An already selected drug moves to the top with its count increased
            if (selectedDrugs.contains(drug)) {
                int index = selectedDrugs.indexOf(drug);

                Drug item = selectedDrugs.get(index);

                int count = item.quantity;

                // remove takes out the first element equal to drug, which is the stored one, so
                // the list keeps a single entry for each drug.
                selectedDrugs.remove(drug);

                drug.quantity = count + 1;
            }

            // Index 0 puts both new and repeated drugs at the top of the selected list.
            selectedDrugs.add(0, drug);

            selectedAdapter.refresh();
        }
    }

    /**
     * Empty text skips the lookup, but scanning is still resumed at the end.
     */
    private void handleBarcode(String barcode) {
        if (!barcode.isEmpty()) {
            if (AppUtils.isValidBarcode(barcode)) {
                Size barcodeItem = DataProvider.getInstance(this).getDao().findBarcode(barcode);

                // With no match the method returns before resumeScanning, so the scanner stays
                // paused until one of the dialog's buttons resumes it.
                if (barcodeItem == null) {
                    lastScannedCode = barcode;

                    showResultDialog(0);

                    return;
                }

                // The match is found through the esencial and comercial ids of the barcode row. A
                // null result is ignored by addDrugToSelection.
                Drug drug = DataProvider.getInstance(this).getDao().findMapping(barcodeItem.esencialId, barcodeItem.comercialId);

                addDrugToSelection(drug);
            } else {
                AppUtils.showMessage(this, getString(R.string.not_valid_barcode));
            }
        }

        // Reached after a match, after an invalid barcode and after empty text, but not in the
        // no-match case.
        scannerController.resumeScanning();
    }

    /**
     * The button has two roles. While the search results are visible, clearing the text hides them
     * through the TextWatcher, so it acts as an accept button. Otherwise it checks that at least
     * one drug was chosen and opens the send screen.
     */
    private void onContinue() {
        selectedAdapter.refresh();

        if (drugListLayout.getVisibility() == View.VISIBLE) {
            searchField.setText("");
        } else if (selectedDrugs.isEmpty()) {
            AppUtils.showMessage(this, getString(R.string.validate_add_drug));
        } else {
            Intent intent = new Intent(this, SaludSend.class);

            intent.putExtra("registerModelId", registerModel.id);

            // The list is handed over through the singleton and not through the intent, and it is
            // the same object the adapters here still use.
            DrugCart.getInstance().drugs = selectedDrugs;

            // 573 is the request code that onActivityResult matches.
            startActivityForResult(intent, 573);
        }
    }

    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // After a swipe the row is left drawn as swiped away, and refreshing the adapter redraws
        // it in place. The "no" button calls dialog.cancel(), which also fires this listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedAdapter.refresh();
            }
        });
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_drug));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the swiped holder's position.
                // removeAt takes it out of selectedDrugs, the list the adapter was given.
                selectedAdapter.removeAt(position);
                // Refreshes the adapter after the item has been taken out of the list.
                selectedAdapter.refresh();
            }
        });
        builder.show();
    }

    private void loadData() {
        registerModel = DatabaseProvider.getInstance(this).getDao().getRegisterModel(getIntent().getStringExtra("registerModelId"));

        // Compares the stored update value with the current one. For example, a stored 1000 and a
        // current 90000 give 89000, which is above 86400 and starts a sync. Integer.parseInt
        // throws if getCurrentDate returns text that is not a number.
        int dateOld = AppUtils.getInt(this, "drug_data_update");

        int currentDate = Integer.parseInt(AppUtils.getCurrentDate());

        int diff = currentDate - dateOld;

        // Sync the drug data when the stored update time is too old
        if (diff > 86400) {
            // The cache singleton is given the application context and not this activity.
            SaludDrugCache.getInstance(this.getApplicationContext()).updateDrugData();
        }

        // The selection starts empty on every launch, and it has to exist before setupViews builds
        // the adapters on it.
        allDrugs = DataProvider.getInstance(this).getDao().listActiveMappings();
        selectedDrugs = new ArrayList<>();
        // The 25 and 30 dp sizes are turned into pixels once. The swipe drawing then scales the
        // delete icon to them.
        iconWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        iconHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        lastScannedCode = "";
        scannerActive = false;
    }

    /**
     * Several listeners here read fields such as hintView, drugListLayout and filterLayout that
     * are assigned further down in this method. This works because the listeners only run on later
     * user input.
     */
    private void setupViews() {
        setContentView(R.layout.salud_drug_select);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        setTitle("");

        ImageView backView = findViewById(R.id.toolbar_back);

        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        continueButton = findViewById(R.id.button_continue);

        continueButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onContinue();
            }
        });

        continueButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.special_salud));

        searchField = findViewById(R.id.editText_drug_select);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus the hint moves from the field into hintView. On losing focus it moves
                // back, but only when the field is empty.
                if (hasFocus) {
                    hintView.setVisibility(View.VISIBLE);
                    searchField.setHint("");
                } else {
                    if (searchField.getText().length() != 0)
                        return;

                    hintView.setVisibility(View.INVISIBLE);
                    searchField.setHint(getString(R.string.search_drug));
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();

                // Any text filters the full drug list and shows the results in place of the search
                // and QR icons, and the continue button switches to the accept icon. Empty text
                // reverses all of this, which is how onContinue and the clear icon close the
                // results.
                if (str.length() > 0) {
                    searchAdapter.filter(str);
                    drugListLayout.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                    qrIcon.setVisibility(View.GONE);
                    searchClearIcon.setVisibility(View.VISIBLE);
                    continueButton.setImageResource(R.drawable.accept);
                    searchLine.setVisibility(View.GONE);
                } else {
                    drugListLayout.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    qrIcon.setVisibility(View.VISIBLE);
                    searchClearIcon.setVisibility(View.GONE);
                    continueButton.setImageResource(R.drawable.next_ico);
                    searchLine.setVisibility(View.VISIBLE);
                }
            }
        });

        RecyclerView drugListView = findViewById(R.id.rv_drug_list);

        // Touching either list hides the keyboard and drops focus. Returning false lets the
        // RecyclerView still handle the touch for scrolling and taps.
        drugListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(v);

                searchField.clearFocus();

                return false;
            }
        });

        drugListLayout = findViewById(R.id.lay_drug_list);

        TextView emptyListText = findViewById(R.id.textView_not_list);

        drugListView.setLayoutManager(new LinearLayoutManager(this));
        // The search adapter gets the full drug list and the shared selection list. emptyListText
        // is passed in for it to use.
        drugListView.setAdapter(searchAdapter = new DrugSearchAdapter(this, allDrugs, selectedDrugs, true, emptyListText));

        LinearLayout emptyLayout = findViewById(R.id.not_my_list_lay);
        RecyclerView selectedListView = findViewById(R.id.rv_my_list);

        selectedListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(v);

                searchField.clearFocus();

                return false;
            }
        });

        selectedListView.setLayoutManager(new LinearLayoutManager(this));
        // The selected adapter works directly on selectedDrugs, so removeAt and refresh act on the
        // same list that addDrugToSelection fills.
        selectedListView.setAdapter(selectedAdapter = new SelectedDrugAdapter(this, selectedDrugs, true, emptyLayout));

        // Swiping a selected drug to the left asks to delete it
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header rows return 0, so they can't be swiped.
                if (viewHolder instanceof HeaderViewHolder) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The adapter position is taken at swipe time and passed to the dialog. Nothing is
                // removed unless the user confirms.
                int position = viewHolder.getAdapterPosition();

                confirmDelete(position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint p = new Paint();

                    // Draws only for a leftward or zero offset. The background runs from the row's
                    // right edge plus dX to its right edge, so it widens as the row slides. With
                    // right 1000 and dX -300 it covers 700 to 1000.
                    if (!(dX > 0)) {
                        p.setColor(getResources().getColor(R.color.global));

                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());

                        c.drawRoundRect(background, 0f, 0f, p);

                        // The delete bitmap is decoded and scaled to iconWidthPx by iconHeightPx
                        // on each draw.
                        Bitmap deleteIcon = AppUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.delete), iconWidthPx, iconHeightPx);
                        int topIcon = itemView.getTop();
                        int bottomIcon = itemView.getBottom();
                        float cY = topIcon + (bottomIcon - topIcon) / 2f;
                        // The icon sits two icon widths inside the revealed edge and moves with
                        // it. With right 1000, dX -300 and icon width 66, x is 700 + 132 = 832. y
                        // centres it vertically on the row.
                        float deleteX = itemView.getRight() + dX + deleteIcon.getWidth() * 2;
                        float deleteY = cY - deleteIcon.getHeight() / 2f;

                        c.drawBitmap(deleteIcon, deleteX, deleteY, null);

                        p.setColor(getResources().getColor(R.color.backColorGray));

                        RectF topRect = new RectF(itemView.getRight(), itemView.getTop(), itemView.getRight(), itemView.getBottom());

                        c.drawRoundRect(topRect, 10f, 10f, p);
                    }

                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(selectedListView);

        hintView = findViewById(R.id.textView_hint);

        hintView.setVisibility(View.INVISIBLE);

        searchIcon = findViewById(R.id.search_icon);
        qrIcon = findViewById(R.id.qr_icon);

        // Shows the scanner in place of the filter area and sets the flag that onResume checks.
        qrIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContent.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                scannerActive = true;

                scannerController.resumeScanning();
            }
        });

        searchClearIcon = findViewById(R.id.search_clean);

        searchClearIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Setting empty text fires the TextWatcher, which hides the results list and
                // restores the icons. The hint is then reset by hand because focus is cleared.
                searchField.setText("");
                searchField.clearFocus();

                AppUtils.hideKeyboard(v);

                hintView.setVisibility(View.INVISIBLE);
                searchField.setHint(getString(R.string.search_drug));

                selectedAdapter.refresh();
            }
        });

        searchLine = findViewById(R.id.search_line);

        scannerContent = findViewById(R.id.barcode_scanner_content);

        scannerContent.setVisibility(View.GONE);

        ImageButton closeScannerButton = findViewById(R.id.close_scanner);

        // Clearing scannerActive keeps onResume from restarting the camera after the panel is
        // closed.
        closeScannerButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                scannerContent.setVisibility(View.GONE);
                filterLayout.setVisibility(View.VISIBLE);
                scannerActive = false;

                scannerController.pause();
            }
        });

        filterLayout = findViewById(R.id.filter_data);
    }

    /**
     * Only type 0 fills in the content. Any other type leaves the title and text empty and hides
     * the image, because icon stays 0.
     */
    private void showResultDialog(final int type) {
        if (isFinishing()) {
            return;
        }

        String title = "";
        String text = "";
        int icon = 0;

        switch (type) {
            case 0:
                title = getString(R.string.we_are_sorry);
                text = getString(R.string.validate_no_barcode);
                icon = R.drawable.sad_ico;

                break;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.dialog_layout, null);

        TextView header = itemView.findViewById(R.id.textView_title);

        header.setText(Html.fromHtml(title));

        TextView message = itemView.findViewById(R.id.textView_message);

        message.setText(Html.fromHtml(text));

        ImageView image = itemView.findViewById(R.id.imageView_img);

        if (icon != 0) {
            image.setImageResource(icon);
        } else {
            image.setVisibility(View.GONE);
        }

        ImageButton acceptButton = itemView.findViewById(R.id.button_accept);

        acceptButton.setBackgroundColor(getResources().getColor(R.color.special_salud));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(itemView);
        // The dialog can't be cancelled, so only its two buttons close it, and both of them resume
        // scanning.
        builder.setCancelable(false);

        // Kept in a field so onResume can tell whether the dialog is still showing.
        resultDialog = builder.create();

        // The transparent window background leaves only the inflated layout visible.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        resultDialog.show();

        acceptButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                resultDialog.dismiss();

                switch (type) {
                    case 0:
                        // Unknown barcode: add it as a drug holding only the scanned code
                        Drug item = new Drug();

                        item.code = lastScannedCode;

                        addDrugToSelection(item);

                        scannerController.resumeScanning();

                        break;
                }
            }
        });

        ImageButton cancelButton = itemView.findViewById(R.id.button_cancel);

        cancelButton.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                resultDialog.dismiss();

                scannerController.resumeScanning();
            }
        });
    }

    @Override
    public void onBarcodeScanned(ScanResult result) {
        handleBarcode(result.getText());
    }

    @Override
    public void onScanEvent(ScanEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK from the send screen is passed up with the original intent, and this screen
        // closes.
        if (requestCode == 573 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, getIntent());

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadData has to run before setupViews because the adapters are built on the lists it
        // creates.
        loadData();

        // Without a register model the activity ends before any view or scanner is created.
        if (registerModel == null) {
            Toast.makeText(this, getString(R.string.register_expired), Toast.LENGTH_SHORT).show();

            finish();

            return;
        }

        setupViews();

        // The scanner is built after setupViews, since it is given a view from the layout, and
        // initialize is called before start.
        scannerController = new ScannerController(this, findViewById(R.id.mlkit_scanner_content), this, 0);
        scannerController.initialize();
        scannerController.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers an early finish in onCreate, where no controller is ever created.
        if (scannerController != null) {
            scannerController.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        scannerController.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scanner controller receives the permission results.
        scannerController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera is restarted only while the scanner panel is open and no result dialog is
        // showing. Otherwise the dialog's buttons do the resuming.
        if (scannerActive && (resultDialog == null || !resultDialog.isShowing())) {
            scannerController.resume();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key press on this screen restarts the shared inactivity timer.
        InactivityTimer.getInstance().reset();
    }
}
