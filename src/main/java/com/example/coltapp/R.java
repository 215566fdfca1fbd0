package com.example.coltapp;

public final class R {
    private R() {
    }

    public static final class array {
        public static int newline_names = 2130903040;
        public static int newline_values = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int altos_colt_background = 2131099675;
        public static int black = 2131099682;
        public static int colorAccent = 2131099697;
        public static int colorPrimary = 2131099698;
        public static int colorPrimaryDark = 2131099699;
        public static int colorRecieveText = 2131099700;
        public static int colorSendText = 2131099701;
        public static int colorStatusText = 2131099702;
        public static int coltaTexto3 = 2131099703;
        public static int coltamarillo = 2131099704;
        public static int coltazul = 2131099705;
        public static int coltrojo = 2131099706;
        public static int purple_200 = 2131100427;
        public static int purple_500 = 2131100428;
        public static int purple_700 = 2131100429;
        public static int teal_200 = 2131100442;
        public static int teal_700 = 2131100443;
        public static int white = 2131100448;

        private color() {
        }
    }

    public static final class drawable {
        public static int altos = 2131230840;
        public static int altos_colt_background = 2131230841;
        public static int altostrans = 2131230842;
        public static int borde_boton = 2131230845;
        public static int circle_drawable = 2131230854;
        public static int circle_drawablegrande = 2131230855;
        public static int ic_add = 2131230882;
        public static int ic_anterior = 2131230883;
        public static int ic_clear_white_24dp = 2131230892;
        public static int ic_delete = 2131230894;
        public static int ic_delete_white_24dp = 2131230895;
        public static int ic_deleteblack = 2131230896;
        public static int ic_edit = 2131230897;
        public static int ic_flechas = 2131230898;
        public static int ic_flechassimples = 2131230899;
        public static int ic_home = 2131230900;
        public static int ic_idioma = 2131230901;
        public static int ic_launcher_background = 2131230903;
        public static int ic_launcher_foreground = 2131230904;
        public static int ic_notification = 2131230912;
        public static int ic_refresh = 2131230913;
        public static int ic_seguir = 2131230915;
        public static int ic_send_white_24dp = 2131230916;
        public static int ic_share = 2131230917;
        public static int ic_tags = 2131230918;
        public static int ic_translate = 2131230919;
        public static int is_siguiente = 2131230920;
        public static int rect_gris = 2131230993;
        public static int singo_mas = 2131230994;

        private drawable() {
        }
    }

    public static final class id {
        public static int BotonTest = 2131296259;
        public static int TextoTEST = 2131296271;
        public static int bATRAS = 2131296348;
        public static int bCOLT1 = 2131296349;
        public static int bCOLT2 = 2131296350;
        public static int bDevice1 = 2131296351;
        public static int bDevice2 = 2131296352;
        public static int bGeneralA = 2131296353;
        public static int bGeneralB = 2131296354;
        public static int bSiguiente = 2131296355;
        public static int bTAG = 2131296356;
        public static int ble_scan_stop = 2131296362;
        public static int bt_settings = 2131296369;
        public static int btest = 2131296370;
        public static int btnApagar = 2131296371;
        public static int btnCambiarOperador = 2131296372;
        public static int btnConectar = 2131296373;
        public static int btnContinuar = 2131296374;
        public static int btnDesconectar = 2131296375;
        public static int btnFIRMWARE = 2131296376;
        public static int btnRefresh = 2131296377;
        public static int button = 2131296378;
        public static int button10 = 2131296379;
        public static int button11 = 2131296380;
        public static int button12 = 2131296381;
        public static int button13 = 2131296382;
        public static int button14 = 2131296383;
        public static int button15 = 2131296384;
        public static int button16 = 2131296385;
        public static int button17 = 2131296386;
        public static int button18 = 2131296387;
        public static int button19 = 2131296388;
        public static int button2 = 2131296389;
        public static int button20 = 2131296390;
        public static int button21 = 2131296391;
        public static int button22 = 2131296392;
        public static int button23 = 2131296393;
        public static int button24 = 2131296394;
        public static int button25 = 2131296395;
        public static int button3 = 2131296396;
        public static int button4 = 2131296397;
        public static int button5 = 2131296398;
        public static int button6 = 2131296399;
        public static int button7 = 2131296400;
        public static int button8 = 2131296401;
        public static int button9 = 2131296402;
        public static int buttonOK = 2131296403;
        public static int clear = 2131296421;
        public static int editTextNombre = 2131296481;
        public static int editTextNumber = 2131296482;
        public static int editTextOperador = 2131296483;
        public static int etProf = 2131296492;
        public static int exit_button = 2131296494;
        public static int fragg = 2131296511;
        public static int guideline4 = 2131296523;
        public static int halfGauge = 2131296524;
        public static int halfGauge2 = 2131296525;
        public static int halfGauge3 = 2131296526;
        public static int hex = 2131296528;
        public static int iCOLT1 = 2131296536;
        public static int iCOLT2 = 2131296537;
        public static int iListaTags = 2131296538;
        public static int iNavegacion = 2131296539;
        public static int iSalir = 2131296540;
        public static int imBtnIdioma = 2131296547;
        public static int imageView = 2131296549;
        public static int infolog_borrar = 2131296554;
        public static int infolog_seguir = 2131296555;
        public static int infolog_share = 2131296556;
        public static int linearLayout = 2131296574;
        public static int linearLayout2 = 2131296575;
        public static int menu_nuevo = 2131296604;
        public static int menu_salir = 2131296605;
        public static int newline = 2131296650;
        public static int progressBar = 2131296695;
        public static int progressBar2 = 2131296696;
        public static int progressBar3 = 2131296697;
        public static int progressBar4 = 2131296698;
        public static int receive_text = 2131296703;
        public static int send_btn = 2131296736;
        public static int send_text = 2131296737;
        public static int tCOLT1 = 2131296776;
        public static int tCOLT2 = 2131296777;
        public static int tDEVI = 2131296778;
        public static int tDev1State = 2131296779;
        public static int tDev2State = 2131296780;
        public static int tDevice1 = 2131296781;
        public static int tDevice2 = 2131296782;
        public static int tHSTF = 2131296783;
        public static int tTEXTO1 = 2131296784;
        public static int tTEXTO2 = 2131296785;
        public static int tTEXTO3 = 2131296786;
        public static int tTEXTO4 = 2131296787;
        public static int tVCOLT = 2131296788;
        public static int tVEXP = 2131296789;
        public static int tVFV = 2131296790;
        public static int tVHV = 2131296791;
        public static int tVMensaje = 2131296792;
        public static int tVSN = 2131296793;
        public static int tVbateria = 2131296794;
        public static int tVestado = 2131296795;
        public static int text1 = 2131296811;
        public static int text2 = 2131296812;
        public static int textView = 2131296818;
        public static int textView10 = 2131296819;
        public static int textView11 = 2131296820;
        public static int textView12 = 2131296821;
        public static int textView13 = 2131296822;
        public static int textView14 = 2131296823;
        public static int textView15 = 2131296824;
        public static int textView16 = 2131296825;
        public static int textView17 = 2131296826;
        public static int textView18 = 2131296827;
        public static int textView19 = 2131296828;
        public static int textView2 = 2131296829;
        public static int textView20 = 2131296830;
        public static int textView21 = 2131296831;
        public static int textView22 = 2131296832;
        public static int textView23 = 2131296833;
        public static int textView24 = 2131296834;
        public static int textView26 = 2131296835;
        public static int textView27 = 2131296836;
        public static int textView28 = 2131296837;
        public static int textView3 = 2131296838;
        public static int textView30 = 2131296839;
        public static int textView31 = 2131296840;
        public static int textView4 = 2131296841;
        public static int textView5 = 2131296842;
        public static int textView6 = 2131296843;
        public static int textView7 = 2131296844;
        public static int textView8 = 2131296845;
        public static int textView9 = 2131296846;
        public static int textViewBT = 2131296847;
        public static int textViewGPS = 2131296848;
        public static int textViewLATLONG = 2131296849;
        public static int textViewOpe = 2131296850;
        public static int textViewPOS = 2131296851;
        public static int toDEVI = 2131296865;
        public static int toHSTF = 2131296866;
        public static int tvDEVI = 2131296879;
        public static int tvHSTF = 2131296880;
        public static int view = 2131296887;

        private id() {
        }
    }

    public static final class layout {
        public static int bluetoothcom = 2131492892;
        public static int colt_info = 2131492893;
        public static int colt_viewer = 2131492894;
        public static int device_list_header = 2131492911;
        public static int device_list_item = 2131492912;
        public static int fragment_terminal = 2131492913;
        public static int info_log = 2131492916;
        public static int log_list_header = 2131492917;
        public static int log_list_item = 2131492918;
        public static int nuevo_log = 2131492976;
        public static int oper_list_header = 2131492977;
        public static int oper_list_item = 2131492978;
        public static int pantalla_inicio = 2131492979;
        public static int pasapaso = 2131492980;
        public static int tag_list_header = 2131492985;
        public static int tag_list_item = 2131492986;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_colt = 2131623936;
        public static int menu_devices = 2131623937;
        public static int menu_infolog = 2131623938;
        public static int menu_logs = 2131623939;
        public static int menu_opers = 2131623940;
        public static int menu_terminal = 2131623941;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int altos_colt = 2131689472;
        public static int altos_colt_foreground = 2131689473;
        public static int altos_colt_round = 2131689474;
        public static int ic_launcher = 2131689475;
        public static int ic_launcher_round = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int BLE_permission_message = 2131820544;
        public static int BLE_permission_title = 2131820545;
        public static int Descarto = 2131820546;
        public static int Mastarde = 2131820547;
        public static int Posponer = 2131820548;
        public static int SNincorrrecto = 2131820549;
        public static int acerque_el_iman = 2131820577;
        public static int apagado = 2131820579;
        public static int apagar = 2131820580;
        public static int app_name = 2131820581;
        public static int archivo_corrupto = 2131820583;
        public static int archivo_incorrecto = 2131820584;
        public static int atras = 2131820585;
        public static int bajando = 2131820586;
        public static int bajar_colt_azul = 2131820587;
        public static int baje_el_colt_azul = 2131820588;
        public static int baje_el_colt_rojo = 2131820589;
        public static int bateria = 2131820590;
        public static int bateria_ok = 2131820591;
        public static int bateria_restante_20_hrs = 2131820592;
        public static int bateria_restante_40_hrs = 2131820593;
        public static int borrar = 2131820594;
        public static int botoncomenzar = 2131820595;
        public static int btnsiguiente = 2131820606;
        public static int calidad_0f = 2131820607;
        public static int cambiar = 2131820615;
        public static int canales = 2131820616;
        public static int cerrar = 2131820617;
        public static int colt1_apagado = 2131820625;
        public static int colt2_apagado = 2131820626;
        public static int colt_azul = 2131820627;
        public static int colt_azul_listo = 2131820628;
        public static int colt_azul_listo_para_bajar = 2131820629;
        public static int colt_rojo = 2131820630;
        public static int colt_rojo_listo = 2131820631;
        public static int colt_rojo_listo_para_bajar = 2131820632;
        public static int colta = 2131820633;
        public static int coltr = 2131820634;
        public static int colts_on = 2131820635;
        public static int comenzar = 2131820636;
        public static int compartir_archivo = 2131820655;
        public static int conectado = 2131820656;
        public static int conectando = 2131820657;
        public static int conectar = 2131820658;
        public static int configjson = 2131820659;
        public static int confirma_led = 2131820660;
        public static int confirmacion = 2131820661;
        public static int confirmo = 2131820662;
        public static int coninuarregistro = 2131820663;
        public static int continuando = 2131820664;
        public static int continuar = 2131820665;
        public static int corte_testigo_sin_rotar = 2131820666;
        public static int debe_indicarse_un_nombre_para_el_registro = 2131820698;
        public static int debe_tener_vinculo_bt = 2131820699;
        public static int desconectado = 2131820702;
        public static int desconectar = 2131820703;
        public static int desea_actualizar_firmwar = 2131820704;
        public static int desea_borrar_el_registro = 2131820705;
        public static int desea_cerrar_el_registro = 2131820706;
        public static int desea_continuar_el_registro = 2131820707;
        public static int detalles = 2131820708;
        public static int devices = 2131820709;
        public static int econtrados = 2131820712;
        public static int el_nombre_ya_pertenece_a_un_log_existente = 2131820713;
        public static int encender_bluetooth = 2131820714;
        public static int encender_ubicaci_n_gps = 2131820715;
        public static int encienda_colt_azul = 2131820716;
        public static int encienda_colt_rojo = 2131820717;
        public static int enciendabt_para_apagarlos = 2131820718;
        public static int encontrado = 2131820719;
        public static int encontrados = 2131820720;
        public static int error_al_actualizar_firmware = 2131820722;
        public static int error_de_actualizacion = 2131820723;
        public static int error_de_comunicacion = 2131820724;
        public static int error_de_expiracion = 2131820725;
        public static int error_de_inicializaci_n = 2131820726;
        public static int error_ping_1 = 2131820728;
        public static int error_ping_2 = 2131820729;
        public static int escaneando = 2131820730;
        public static int esperando_conexion = 2131820731;
        public static int espere_estabilizacion = 2131820732;
        public static int estado = 2131820733;
        public static int estado_actualizando_firmware = 2131820734;
        public static int estado_desconectado = 2131820735;
        public static int estado_inicializando = 2131820736;
        public static int estado_logging = 2131820737;
        public static int estado_stand_by = 2131820738;
        public static int expiracion = 2131820740;
        public static int expiracion_actualizada = 2131820741;
        public static int fallo = 2131820745;
        public static int fecha = 2131820746;
        public static int fecha_inicio = 2131820747;
        public static int firmware_correctamente_actualizado = 2131820748;
        public static int imposible_orientar = 2131820751;
        public static int ingrese_la_profundidad = 2131820754;
        public static int inicializando_colt_azul = 2131820755;
        public static int inicializando_colt_rojo = 2131820756;
        public static int inicializankk = 2131820757;
        public static int iniciando = 2131820758;
        public static int iniciando_registro = 2131820759;
        public static int iniciar = 2131820760;
        public static int interrumpir = 2131820761;
        public static int invalido = 2131820762;
        public static int licencia_colt_expirada = 2131820764;
        public static int licencia_expira_en_d_d_as = 2131820765;
        public static int listo = 2131820766;
        public static int listo_para_bajar = 2131820767;
        public static int location_ACT_message = 2131820768;
        public static int location_ACT_title = 2131820769;
        public static int location_denied_message = 2131820770;
        public static int location_denied_title = 2131820771;
        public static int location_permission_message = 2131820772;
        public static int location_permission_title = 2131820773;
        public static int logs = 2131820774;
        public static int marcadores = 2131820792;
        public static int marcar = 2131820793;
        public static int marcar_colt_azul = 2131820794;
        public static int marcar_colt_rojo = 2131820795;
        public static int marcar_el_testigo = 2131820796;
        public static int microcortes_detectados = 2131820819;
        public static int necesita_conexion = 2131820883;
        public static int ninguno_encontrado = 2131820884;
        public static int no_hay_operadores = 2131820885;
        public static int no_hay_orientaciones = 2131820886;
        public static int no_hay_registros = 2131820887;
        public static int no_recuperado = 2131820888;
        public static int no_se_encontraron = 2131820889;
        public static int no_tag_disponible = 2131820890;
        public static int nombre = 2131820891;
        public static int nombre_de_operario = 2131820892;
        public static int nombre_registro = 2131820893;
        public static int nombre_vacio = 2131820894;
        public static int not_connected = 2131820895;
        public static int opcionaceptar = 2131820899;
        public static int opcioncancelar = 2131820900;
        public static int operador = 2131820901;
        public static int operadores = 2131820902;
        public static int orientaciones = 2131820903;
        public static int orientado = 2131820904;
        public static int orientando = 2131820905;
        public static int orientar = 2131820906;
        public static int orientar_colt_azul = 2131820907;
        public static int orientar_colt_rojo = 2131820908;
        public static int pairing_request = 2131820909;
        public static int para_orientar = 2131820910;
        public static int ping_1_ok = 2131820916;
        public static int ping_2_ok = 2131820917;
        public static int ping_timeout = 2131820918;
        public static int pozo_vertical = 2131820919;
        public static int preparar_colt_rojo = 2131820920;
        public static int profundidad = 2131820921;
        public static int progress_d = 2131820922;
        public static int recupere_el_testigo = 2131820925;
        public static int registro_de_orientador = 2131820926;
        public static int registro_duplicado = 2131820927;
        public static int reintentar = 2131820928;
        public static int remarcar = 2131820929;
        public static int salir = 2131820930;
        public static int saltado = 2131820931;
        public static int saltar = 2131820932;
        public static int saltar_orientacion = 2131820933;
        public static int scan = 2131820934;
        public static int seguir = 2131820940;
        public static int sesionjson = 2131820942;
        public static int siguiente = 2131820945;
        public static int sinvalido = 2131820946;
        public static int sno_recuperado = 2131820948;
        public static int ssaltado = 2131820949;
        public static int stand_by = 2131820950;
        public static int subiendo = 2131820952;
        public static int tag = 2131820956;
        public static int tag_invalido = 2131820957;
        public static int tags = 2131820958;
        public static int tamano_del_testigo_m = 2131820959;
        public static int tiempo = 2131820961;
        public static int ubicacion = 2131820976;
        public static int unidades = 2131820977;
        public static int validar = 2131820978;
        public static int verifique_que_parpadea_el_led_verde_junto_a_la_roja = 2131820979;
        public static int verifique_que_parpadea_el_led_verde_junto_al_azul = 2131820980;
        public static int verifique_que_parpadea_el_led_verde_junto_al_rojo = 2131820981;
        public static int version = 2131820982;
        public static int vertical_no_orientable = 2131820983;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int Theme_COLTapp = 2131886629;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int files_paths = 2132017154;

        private xml() {
        }
    }
}
