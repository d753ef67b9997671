package ve.jmtsolutiontechnologyca.veqr.utilities;

/**
 * The app's icon glyphs, drawn by IconDrawable. Names are the glyph names the screens use (and
 * that the server sends for Icon.valueOf), spelling included.
 */
public class IconResources {

    /**
     * One glyph each, with the character that stands for it when drawn.
     */
    public enum Icon {
        ic_arrow_left('<'),
        ic_arrow_rigth('>'),
        ic_bloq_exit('L'),
        ic_calendar('C'),
        ic_change_pin('P'),
        ic_check('V'),
        ic_check_1('V'),
        ic_circle_radio('o'),
        ic_circle_radio_check('*'),
        ic_close('X'),
        ic_delete('D'),
        ic_edit_plus('E'),
        ic_exit('E'),
        ic_info('i'),
        ic_info_lite('i'),
        ic_info_lite_2('i'),
        ic_list_geo_ico('G'),
        ic_list_tema_ico('T'),
        ic_menu_down('v'),
        ic_menu_list('='),
        ic_menu_list_2('='),
        ic_messaje('M'),
        ic_num_delete('<'),
        ic_perfil('P'),
        ic_plus('+'),
        ic_qr('Q'),
        ic_register('R'),
        ic_reporte('R'),
        ic_rotate('R'),
        ic_scaner_close('X'),
        ic_scaner_lite('S'),
        ic_scuar_scaner('S'),
        ic_scuare_qr('Q'),
        ic_search('S'),
        ic_see('O'),
        ic_see_not('-'),
        ic_send('>'),
        ic_setup('S'),
        ic_share('S'),
        ic_suscription_lis('S'),
        ic_take_photo_back('B'),
        ic_take_photo_front('F'),
        ic_update('U'),
        ic_warning_lite('!');

        private final char character;

        Icon(char character) {
            this.character = character;
        }

        public char getCharacter() {
            return character;
        }
    }
}
