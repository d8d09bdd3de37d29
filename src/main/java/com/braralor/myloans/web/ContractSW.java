package com.braralor.myloans.web;

public class ContractSW {
    // Setting: the system property myloans.server (a base URL ending in /) points every server address here at another host.
    static final String SERVER = System.getProperty("myloans.server");
    private static final String IP = SERVER != null ? SERVER : "https://apiv3.lender.example/";
    private static final String PUERTO_HOST = ":80";

    public static final String POST_LOGIN = IP + "login";

    //Register
    public static final String POST_REGISTER = IP + "users/register";

    //check status account
    public static final String POST_CHECK_STATUS_ACCOUNT = IP + "checkstatusaccount";

    public static final String POST_SUSCRIPCION_TEMP_ACCOUNT = IP + "suscripciontemporal";
    //suscription free month
    public static final String POST_SUSCRIPCION_ACCOUNT = IP + "suscripciongratis";

    //suscription Google Play
    public static final String POST_SUSCRIPCION_GOOGLE_PLAY = IP + "/api/v2/registrar_suscripcion";

    //recovery_user
    public static final String POST_RECOVERY_USER = IP + "users/recovery_user";

    public static final String POST_TOKEN_RECOVERY = IP + "users/token_reset";

    public static final String POST_PASSWORD_RESET = IP + "users/password_reset";

    //obtener las rutas de un cobrador
    public static final String GET_ROUTES_BY_DEBCOLLECTOR = IP + "rutasxcobrador/";

    //obtener los datos de una ruta
    public static final String GET_DATA_BY_ROUTE = IP + "datosxrutav2/";

    //obtener los clientes de una ruta
    public static final String GET_CUSTOMERS_BY_ROUTES = IP + "clientesxruta/";

    //obtener Preferencias de la app
    public static final String POST_GET_PREFERENCIAS = IP + "preferencias";

    //guardar Preferencias de la app
    public static final String POST_PUT_PREFERENCIAS = IP + "preferencias";

    //enviar datos a la nube VERSION 3
    public static final String POST_DATA_LOG_v3 = IP + "logv3";

    //enviar datos a la nube VERSION 2
    public static final String POST_DATA_LOG_v2 = IP + "logv2";

    //enviar datos a la nube VERSION 1
    public static final String POST_DATA_LOG = IP + "log";

    //actualizar el token de cada dispositivo para notificaciones en tiempo real
    public static final String POST_UPDATE_TOKEN_FCM = IP + "/api/v2/updatetoken";

    public static final String GET_URL = IP+"gastos/web/obtener_gastos.php";

    public static final String INSERT_URL = IP+"gastos/web/insertar_gasto.php";

}
