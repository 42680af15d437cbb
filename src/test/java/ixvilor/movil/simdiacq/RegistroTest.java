/*
 * Drives the app end to end under Robolectric. Each test starts registro through the launcher
 * intent, feeds it QR scans, GPS fixes and form input through shadows, then checks toasts,
 * widgets, the local registros and catalog tables, and the records the local ServidorSimdiacq
 * received. The server starts once per class, and its own SSL context is installed as the default
 * socket factory so its certificate is accepted. The @Before step clears its records, grants the
 * manifest permissions, sets a device id and resets the saved position. Helpers share the
 * controlador and red fields, so iniciar must run before a test destroys the activity.
 */
package ixvilor.movil.simdiacq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Cada trabajo de la app, desde registro como la inicia el lanzador, contra el servidor de prueba
 * de stubs/ (al que apuntan https.proxyHost y https.proxyPort; se confia en su certificado).
 * El TLS es el de la JVM: con Conscrypt como proveedor, el de la JVM no inicia.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistroTest {

	/**
	 * Shared by every test in the class; instalar empties its registros so size checks count only
	 * the current test.
	 */
	static ServidorSimdiacq servidor;
	Application app;
	/**
	 * The active network as Robolectric set it up, kept so enLinea(true) can put it back after
	 * enLinea(false) replaced it with null.
	 */
	NetworkInfo red;
	ActivityController<registro> controlador;

	@BeforeClass
	public static void iniciarServidor() throws Exception {
		// Port 0 lets the proxy socket take any free port; puerto() reads the one actually bound.
		servidor = new ServidorSimdiacq(0, "stubs/catalogos.txt");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(servidor.puerto()));
		// The server's context builds its trust managers from the same keystore as its key, so the
		// client accepts the server.example certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(servidor.contexto.getSocketFactory());
	}

	@AfterClass
	public static void detenerServidor() throws Exception {
		// Closing the proxy socket makes accept throw, which ends the tunnel loop.
		servidor.detener();
	}

	@Before
	public void instalar() throws Exception {
		// The server is static, so records from earlier tests would otherwise still be in this
		// list.
		servidor.registros.clear();
		app = RuntimeEnvironment.getApplication();
		// Los permisos del manifiesto, como los concede el instalador
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// The saving test expects this value in the imei column.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("359881050000015");
		red = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// Valores de una app recien instalada
		Constants.lastLatitud = 0;
		// Resetting the saved position makes each test start without a prior fix.
		Constants.lastLongitud = 0;
		Constants.lastAccuracy = 0;
	}

	registro iniciar() {
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity is not registro.
		assertEquals(registro.class.getName(), lanzador.getComponent().getClassName());
		// setup() runs create, start, resume and visible, so the activity is ready for clicks; the
		// controller is kept for the destroy step in the GPS test.
		controlador = Robolectric.buildActivity(registro.class, lanzador).setup();
		return controlador.get();
	}

	void enLinea(boolean si) {
		// A null active network makes FuncionesGenerales.isOnline return false.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(si ? red : null);
	}

	DBHelper db() {
		// Same name and version 5 as the app uses, so this opens the file the activity writes.
		return new DBHelper(app, "db_SIMDIA-CQ", null, 5);
	}

	String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void escanear(registro a, String qr) {
		a.findViewById(R.id.btnLeerQR).performClick();
		// The click is expected to ask for a scan with request code 1; the test then answers it
		// with the QR text in SCAN_RESULT.
		ShadowActivity.IntentForResult lectura = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", lectura.intent.getAction());
		assertEquals(1, lectura.requestCode);
		shadowOf(a).receiveResult(lectura.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", qr));
	}

	void posicion(double latitud, double longitud, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitud);
		loc.setLongitude(longitud);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		// Delivers the fix to the registered listeners; idling the main looper runs the queued
		// callbacks before the asserts.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fecha(registro a, Calendar c) {
		((EditText) a.findViewById(R.id.txtFechaAplicacionAno)).setText(String.valueOf(c.get(Calendar.YEAR)));
		((EditText) a.findViewById(R.id.txtFechaAplicacionMes)).setText(String.valueOf(c.get(Calendar.MONTH) + 1));
		((EditText) a.findViewById(R.id.txtFechaAplicacionDia)).setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
	}

	/** Escanea, da una buena posicion y llena la forma con la fecha de hoy */
	registro formaCompleta() {
		// Trap 15 in field 7 from the QR, a 5 m fix, today's date, 1.5 of surface, 10 plants and
		// the second product.
		registro a = iniciar();
		escanear(a, "15&x&Trampa 15&7&a&b&Huerta Norte");
		posicion(29.123456, -110.654321, 5);
		fecha(a, Calendar.getInstance());
		((EditText) a.findViewById(R.id.txtSuperficie)).setText("1.5");
		((EditText) a.findViewById(R.id.txtNoPlantas)).setText("10");
		((Spinner) a.findViewById(R.id.cboProducto)).setSelection(1);
		return a;
	}

	List<ContentValues> filas(String tabla) {
		// Every column is read as text, so the asserts compare strings.
		List<ContentValues> filas = new ArrayList<ContentValues>();
		Cursor c = db().selectFromTable(tabla);
		while (c.moveToNext()) {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++)
				cv.put(c.getColumnName(i), c.getString(i));
			filas.add(cv);
		}
		c.close();
		return filas;
	}

	@Test
	public void inicioLlenaLosCombosYEsperaElQR() {
		// Sin linea y con los catalogos vacios: avisa y los combos quedan vacios
		enLinea(false);
		registro a = iniciar();
		// Offline, the catalog download fails, and the test expects the update error toast naming
		// catProductos.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_update_table, "catProductos")));
		assertEquals(0, ((Spinner) a.findViewById(R.id.cboProducto)).getCount());

		// Con linea descarga los cuatro catalogos
		enLinea(true);
		// A second activity in the same test; the database persists, so this start downloads into
		// the same tables.
		a = iniciar();
		// Each of the four catalogs is expected to hold two rows from catalogos.txt.
		for (int id : new int[] { R.id.cboProducto, R.id.cboTipo, R.id.cboTipoControl, R.id.cboCBiologico })
			assertEquals(2, ((Spinner) a.findViewById(id)).getCount());
		assertEquals("Beauveria bassiana", ((Spinner) a.findViewById(R.id.cboProducto)).getSelectedItem());
		assertEquals(app.getString(R.string.msg_esperando_lectura_QR), texto(a, R.id.lblInfoTop));
		// The save button stays off until a QR is read and a precise enough fix arrives.
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
	}

	@Test
	public void escaneoTomaTrampaYCampo() {
		registro a = iniciar();
		// "abc" fails isNumeric's pattern, so the trap id stays "" and the label shows "---".
		escanear(a, "abc&x&Trampa&7&a&b&Huerta");
		assertEquals("", Constants.SYS_VALUES[9]);
		assertEquals("---", texto(a, R.id.txtVal1));

		escanear(a, "15&x&Trampa 15&7&a&b&Huerta Norte");
		// From "15&x&Trampa 15&7&a&b&Huerta Norte": field 0 becomes SYS_VALUES[9], field 3
		// SYS_VALUES[10], field 2 the first label and field 6 the second.
		assertEquals("15", Constants.SYS_VALUES[9]);
		assertEquals("7", Constants.SYS_VALUES[10]);
		assertEquals("Trampa 15", texto(a, R.id.txtVal1));
		assertEquals("Huerta Norte", texto(a, R.id.txtVal2));

		// Sin lector instalado: avisa y abre la busqueda en la tienda
		shadowOf(app).checkActivities(true);
		// With activity checks on, starting an intent nothing resolves fails, so the scan request
		// fails; only the store search is made resolvable, and the test expects it to be opened.
		Intent tienda = new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("market://search?q=barcode%20scanner%20zxing%20team"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(tienda, new android.content.pm.ResolveInfo());
		a.findViewById(R.id.btnLeerQR).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_no_lector)));
		assertEquals(tienda.getData(), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void gpsHabilitaLaFormaConBuenaPrecision() {
		registro a = iniciar();
		escanear(a, "15&x&Trampa 15&7&a&b&Huerta Norte");
		// 20 + 30 = 50 m is worse than the 20 m minimum, so the form stays disabled.
		posicion(29.1, -110.6, Constants.MIN_ACCURACY + 30);
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(app.getString(R.string.msg_precision), texto(a, R.id.lblInfoTop));

		posicion(29.123456, -110.654321, 5);
		assertTrue(a.findViewById(R.id.btnGlobal).isEnabled());
		assertTrue(a.findViewById(R.id.cboProducto).isEnabled());
		// 29.123456 is shown rounded to four decimals as 29.1235, and -110.654321 as -110.6543.
		assertEquals("29.1235", texto(a, R.id.txtLat));
		assertEquals("-110.6543", texto(a, R.id.txtLon));
		assertEquals(app.getString(R.string.msg_listo), texto(a, R.id.lblInfoTop));

		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		assertEquals(app.getString(R.string.msg_habilitar_GPS), texto(a, R.id.lblInfoTop));

		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.findViewById(R.id.btnGlobal).isEnabled());
		// Turning the provider back on does not re-enable the form; it waits for a new fix.
		assertEquals(app.getString(R.string.edo_esperando_precision), texto(a, R.id.lblInfoTop));

		// Un solo listener aunque setDefaults corrio al iniciar y al escanear; se quita al destruir
		LocationManager lm = app.getSystemService(LocationManager.class);
		// A scan after startup must not add a second GPS listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		controlador.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void guardarSinLineaDejaElRegistroPendiente() {
		// Sin catalogos descargados los combos quedan vacios: avisa y no guarda
		enLinea(false);
		// With no catalogs the combos are empty, and the test expects validation to stop at tipo
		// control.
		formaCompleta().findViewById(R.id.btnGlobal).performClick();
		assertTrue(ShadowToast.showedToast("Verificar tipo control"));

		// Online only while building the form, so the catalogs download; offline before saving, so
		// the save takes the local branch.
		enLinea(true);
		registro a = formaCompleta();
		enLinea(false);

		((EditText) a.findViewById(R.id.txtFechaAplicacionAno)).setText("");
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_validar_ano)));

		Calendar antes = Calendar.getInstance();
		// A date 20 days back is expected to be rejected.
		antes.add(Calendar.DATE, -20);
		fecha(a, antes);
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_validar_fecha2)));

		// Una fecha que no existe: 30 de febrero de este ano
		fecha(a, Calendar.getInstance());
		((EditText) a.findViewById(R.id.txtFechaAplicacionMes)).setText("2");
		((EditText) a.findViewById(R.id.txtFechaAplicacionDia)).setText("30");
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_validar_fecha)));

		fecha(a, Calendar.getInstance());
		((EditText) a.findViewById(R.id.txtSuperficie)).setText("0");
		a.findViewById(R.id.btnGlobal).performClick();
		assertTrue(ShadowToast.showedToast("Verificar superficie (formato: #.#)"));
		// None of the rejected attempts may write a row.
		assertEquals(0, filas(DBHelper.TABLA_REGISTROS).size());

		((EditText) a.findViewById(R.id.txtSuperficie)).setText("1.5");
		// Offline save: the row stays at status "2" and the server receives nothing.
		a.findViewById(R.id.btnGlobal).performClick();
		List<ContentValues> registros = filas(DBHelper.TABLA_REGISTROS);
		assertEquals(1, registros.size());
		ContentValues r = registros.get(0);
		assertEquals("2", r.getAsString("status"));
		assertEquals("15", r.getAsString("trampa_id"));
		assertEquals("7", r.getAsString("campo_id"));
		assertEquals("359881050000015", r.getAsString("imei"));
		// The date is stored as year-month-day, for example 2024-03-07 style with zero-padded
		// month and day.
		assertEquals(String.format("%1$tY-%1$tm-%1$td", Calendar.getInstance()), r.getAsString("fecha_aplicacion"));
		assertEquals("1.5", r.getAsString("superficie"));
		assertEquals("10", r.getAsString("no_plantas"));
		// The second product in the combo maps to id 2 and the first control type to id 1, as the
		// catalog data gives them.
		assertEquals("2", r.getAsString("producto_id"));
		assertEquals("1", r.getAsString("tipo_control_id"));
		// The stored latitude keeps full precision even though the label shows four decimals.
		assertEquals("29.123456", r.getAsString("latitud"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_insertado_local)));
		assertEquals(0, servidor.registros.size());
	}

	@Test
	public void guardarEnLineaEnviaElRegistro() {
		registro a = formaCompleta();
		a.findViewById(R.id.btnGlobal).performClick();

		List<ContentValues> registros = filas(DBHelper.TABLA_REGISTROS);
		assertEquals(1, registros.size());
		// Online save: the row ends at status "1", and the server copy carries the local id as
		// id_bd_cel.
		assertEquals("1", registros.get(0).getAsString("status"));
		assertEquals(1, servidor.registros.size());
		assertEquals("15", servidor.registros.get(0).get("trampa_id"));
		assertEquals(registros.get(0).getAsString("id"), servidor.registros.get(0).get("id_bd_cel"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_insertado_linea)));
		// After a successful save the form resets: labels back to "---" and surface to "0".
		assertEquals("---", texto(a, R.id.txtVal1));
		assertEquals("0", texto(a, R.id.txtSuperficie));
	}

	@Test
	public void actualizarReemplazaLosCatalogos() {
		ContentValues viejo = new ContentValues();
		viejo.put("id", 9);
		viejo.put("valor", "Viejo");
		// A stale row inserted before startup; with a non-empty table the combo is expected to
		// show only it, with no download.
		db().getWritableDatabase().insert("catProductos", null, viejo);
		registro a = iniciar();
		Spinner cbo = (Spinner) a.findViewById(R.id.cboProducto);
		assertEquals(1, cbo.getCount());

		// Actualizar replaces the table: "Viejo" is deleted and the server's two rows are
		// inserted.
		shadowOf(a).clickMenuItem(R.id.optActualizar);
		cbo = (Spinner) a.findViewById(R.id.cboProducto);
		assertEquals(2, cbo.getCount());
		assertEquals("Beauveria bassiana", cbo.getItemAtPosition(0));
		assertEquals(2, filas("catProductos").size());
		assertEquals("2", db().getIDPorValor("catProductos", "Metarhizium anisopliae"));
	}

	@Test
	public void subirEnviaLosPendientes() {
		registro a = iniciar();
		// On a fresh table these rows get ids 1, 2 and 3; only 1 and 3 are pending.
		for (String status : new String[] { "2", "1", "2" }) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("trampa_id", "15"));
			params.add(new BasicNameValuePair("status", status));
			db().insertar(params);
		}

		enLinea(false);
		shadowOf(a).clickMenuItem(R.id.optSubir);
		// Robolectric records the start without launching it, so the test builds SubirDatos from
		// the captured intent.
		ShadowActivity.IntentForResult subir = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, subir.requestCode);
		Robolectric.buildActivity(SubirDatos.class, subir.intent).setup();
		assertEquals(app.getString(R.string.msg_error_no_linea), ShadowToast.getTextOfLatestToast());
		assertEquals(0, servidor.registros.size());

		enLinea(true);
		shadowOf(a).clickMenuItem(R.id.optSubir);
		subir = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(Robolectric.buildActivity(SubirDatos.class, subir.intent).setup().get().isFinishing());
		assertEquals(app.getString(R.string.msg_registros_enviados, 2), ShadowToast.getTextOfLatestToast());
		assertEquals(2, servidor.registros.size());
		// The second upload is row 3; row 2 was never sent but was already at "1".
		assertEquals("3", servidor.registros.get(1).get("id_bd_cel"));
		for (ContentValues r : filas(DBHelper.TABLA_REGISTROS))
			assertEquals("1", r.getAsString("status"));
	}

	@Test
	public void salirTerminaLaActividad() {
		registro a = iniciar();
		shadowOf(a).clickMenuItem(R.id.optSalir);
		// Salir is expected to finish the activity.
		assertTrue(a.isFinishing());
	}
}
