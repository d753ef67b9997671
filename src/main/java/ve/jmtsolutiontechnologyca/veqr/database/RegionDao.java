/*
 * Reads the region hierarchy for pickers: each public method names a table, its id and name
 * columns and an optional filter, and the private query turns the matching rows into Region
 * objects. Every query opens the helper's database itself and calls helper.close() before
 * returning, so callers need no open or close step of their own.
 */
package ve.jmtsolutiontechnologyca.veqr.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.model.Region;
import ve.jmtsolutiontechnologyca.veqr.services.DatabaseHelper;

/**
 * Read-only queries on vnz_states.db (tables n_estado, n_municipio, n_parroquia), reached through
 * DatabaseHelper.getInstance(ctx).getDao(). Every list is in the table's id order, and withAll puts
 * a "Todos" entry with id 0 in front.
 */
public class RegionDao {

    private final DatabaseHelper helper;

    public RegionDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public List<Region> getStates(boolean withAll) {
        return query("n_estado", new String[]{"id_estado", "estado"}, null, null, withAll);
    }

    public List<Region> getMunicipalities(int stateId, boolean withAll) {
        return query("n_municipio", new String[]{"id_municipio", "municipio"}, "id_estado=?",
                new String[]{String.valueOf(stateId)}, withAll);
    }

    /**
     * The third level under a municipality, the parishes; getParishes gives the same list.
     */
    public List<Region> getCities(int stateId, int municipalityId, boolean withAll) {
        return getParishes(stateId, municipalityId, withAll);
    }

    public List<Region> getParishes(int stateId, int municipalityId, boolean withAll) {
        return query("n_parroquia", new String[]{"id_parroquia", "parroquia"}, "id_estado=? AND id_municipio=?",
                new String[]{String.valueOf(stateId), String.valueOf(municipalityId)}, withAll);
    }

    /**
     * columns[0] must be an integer id and is also the sort key; columns[1] is the name. selection
     * and args go straight to SQLite, where each ? takes the next arg in order.
     */
    private List<Region> query(String table, String[] columns, String selection, String[] args, boolean withAll) {
        List<Region> list = new ArrayList<>();
        if (withAll) {
            Region currentItem = new Region();
            currentItem.id = 0;
            currentItem.name = "Todos";
            list.add(currentItem);
        }
        helper.openDatabase();
        Cursor cursor = helper.database.query(table, columns, selection, args, null, null, columns[0], null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Region currentItem = new Region();
                currentItem.id = cursor.getInt(0);
                currentItem.name = cursor.getString(1);
                list.add(currentItem);
                cursor.moveToNext();
            }
        }
        cursor.close();
        helper.close();
        return list;
    }
}
