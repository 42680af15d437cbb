package ixvilor.movil.simdiacq;

/**
 * Valores globales de la aplicacion
 */
public class Constants {

	// Nombres de los campos del registro; registro.setDefaults los llena
	public static String[] SYS_FIELDS = new String[19];
	// Valores de cada campo, en el mismo orden que SYS_FIELDS
	public static String[] SYS_VALUES = new String[19];

	// Ultima posicion guardada
	public static double lastLatitud = 0;
	public static double lastLongitud = 0;
	public static double lastAccuracy = 0;

	// Precision minima del GPS (metros) para habilitar la captura
	public static final float MIN_ACCURACY = 20;

	public static boolean isDebuggable = false;
}
