/*
 * Runs a form that records one entry per scanned trap, combining a QR scan, the latest GPS fix and
 * user-entered values in the shared static arrays Constants.SYS_FIELDS (names) and
 * Constants.SYS_VALUES (values at the same index). setDefaults builds the field list, clears the
 * values, registers MyLocationListener and fills four catalog spinners from local tables. Each fix
 * then writes latitude, longitude and accuracy, and a successful scan writes trampa_id and
 * campo_id. The save button runs validateAndSetValues, which stops at the first failing check, and
 * then insertaLocal. insertaLocal stores the row locally with status 2 and, when func reports a
 * connection, posts it to the guardaRegistro service, setting status 1 on a confirmed reply.
 * checkAccuracy and the provider callbacks enable or disable the form fields, and setDefaults runs
 * again after each scan and after most completed saves.
 */
package ixvilor.movil.simdiacq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every record value lives in Constants.SYS_VALUES at the index its name has in
 * Constants.SYS_FIELDS, so each lookup goes through Arrays.asList(SYS_FIELDS).indexOf(name); the
 * instance fields below only hold views, helpers and GPS and scan state.
 */
public class registro extends Activity {

	EditText edit;
	Button btnGlobal;
	TextView lblInfoTop;
	TextView lblInfoBottom;
	WebView wbv;
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	RelativeLayout RL;
	Context cntxt;
	LocationManager mlocManager;
	LocationListener mlocListener;
	DBHelper dbH;
	/**
	 * Both formats use the default locale's symbols here; setDefaults replaces them with copies
	 * whose decimal separator is '.' and grouping separator ',', so shown coordinates look the
	 * same in any locale.
	 */
	DecimalFormat format = new DecimalFormat("#.####");
	DecimalFormat format2 = new DecimalFormat("#.##");

	/**
	 * Set true only by a scan result whose first part is numeric; setDefaults clears it, and so
	 * does each RESULT_OK scan before it is parsed. validateAndSetValues refuses to save while it
	 * is false.
	 */
	public boolean qrRead = false;
	/**
	 * Taken from isProviderEnabled in setDefaults and then kept current by onProviderEnabled and
	 * onProviderDisabled; it is the first check in validateAndSetValues.
	 */
	public boolean hasGPS = false;
	/**
	 * Accuracy radius in meters of the latest fix, from Location.getAccuracy; checkAccuracy sets
	 * hasAccuracy when it is at most Constants.MIN_ACCURACY, so a smaller value is better. The
	 * starting 10000 is kept until the first fix replaces it.
	 */
	float accuracy = 10000;
	boolean hasAccuracy = false;

	// Nombres de campos a mandar en el WS
	String nomLatitud = "latitud";
	/**
	 * These strings are both written into SYS_FIELDS by setDefaults and used to look them up
	 * there; a name absent from SYS_FIELDS makes indexOf return -1 and the array access throw.
	 */
	String nomLongitud = "longitud";
	String nomAccuracy = "accuracy";
	String nomIdentif = "trampa_id";

	// Tools
	FuncionesGenerales func;
	Spinner cbo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// permitAll turns off every StrictMode thread check, so the database, catalog and
			// web-service calls made through dbH and func on this UI thread are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			super.onCreate(savedInstanceState);
			cntxt = this;
			setContentView(R.layout.activity_registro);
			// setDefaults creates func and dbH and fills SYS_FIELDS; the debug alert and every
			// later lookup by field name depend on it having run.
			setDefaults();
			if (Constants.isDebuggable)
				func.alert("Modo depuracion");

		} catch (Exception e) {
			e.printStackTrace();
			if (Constants.isDebuggable)
				func.alert(e.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		// The one listener registered in setDefaults is removed here so fixes stop arriving after
		// the activity is gone.
		if (mlocListener != null)
			mlocManager.removeUpdates(mlocListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}

	/**
	 * Limpia el vector de valores, excepto id, imei, trampa_id, campo_id y
	 * fecha_aplicacion
	 */
	private void cleanVector() {
		for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
			// With the field order set in setDefaults, indices 0, 1, 9, 10 and 11 are id, imei,
			// trampa_id, campo_id and fecha_aplicacion; every other value is blanked.
			if (i != 0 && i != 1 && i != 9 && i != 10 && i != 11)
				Constants.SYS_VALUES[i] = "";
		}
	}

	private void setLastValues() {
		try {
			// Parses the stored strings back to doubles for compareLastValues. An unparsable
			// value, such as the empty string before any fix, throws and leaves that last value
			// and any later one unchanged.
			Constants.lastLatitud = Double.valueOf(Constants.SYS_VALUES[Arrays
					.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
			Constants.lastLongitud = Double.valueOf(Constants.SYS_VALUES[Arrays
					.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
			Constants.lastAccuracy = Double.valueOf(Constants.SYS_VALUES[Arrays
					.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compara los ultimos valores insertados con los valores actuales del
	 * GPS, si al menos uno es diferente envia true
	 */
	private boolean compareLastValues() {
		// Si alguno tiene valores diferentes.
		if (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
				nomLatitud)].compareTo(
				String.valueOf(Constants.lastLatitud)) != 0

				|| Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLongitud)].compareTo(
						String.valueOf(Constants.lastLongitud)) != 0

				|| Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomAccuracy)].compareTo(
						String.valueOf(Constants.lastAccuracy)) != 0)
			return true;
		else
			return false;
	}

	private boolean hasAllGPSValues() {
		// True when latitude, longitude and accuracy are each neither empty nor exactly "0".
		// setDefaults blanks them, so this stays false until onLocationChanged has stored at least
		// one fix.
		if (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
				nomLatitud)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLatitud)].compareTo("0") != 0

				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLongitud)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLongitud)].compareTo("0") != 0

				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomAccuracy)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomAccuracy)].compareTo("0") != 0)
			return true;
		else
			return false;
	}

	/**
	 * Llama la App del codigo QR para leerlo, si no esta instalada entonces
	 * manda al googleplay para que se instale.
	 */
	public void fnLeerQR(View view) {
		// The result of this scan action arrives in onActivityResult under request code 1, with
		// the scanned text in the SCAN_RESULT extra.
		Intent viewIntent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult(viewIntent, 1);
		} catch (Exception e) {
			// Reached when no installed app handles the scan action, since startActivityForResult
			// then throws ActivityNotFoundException; after the alert, a VIEW intent on a market
			// URI opens a store search for a scanner.
			func.alert(getString(R.string.msg_error_no_lector));

			String url = "market://search?q=barcode%20scanner%20zxing%20team";
			Intent viewIntent2 = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			startActivity(viewIntent2);
		}
	}

	/**
	 * Accion del boton Guardar
	 */
	public void fnGuardar(View v) {
		// validateAndSetValues both checks the form and writes the accepted values into
		// SYS_VALUES, so insertaLocal must run after it and saves what it left there.
		if (validateAndSetValues()) {
			// Guarda
			insertaLocal();
		}
	}

	/**
	 * Inserta en la BD Local
	 */
	public void insertaLocal() {

		try {
			// params carries every SYS_FIELDS name with its value; it is stored locally as is and,
			// with id_bd_cel added, posted to the service.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.clear();

			// Rellena con valores que no se obtuvieron :D
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"fecha")] = DateFormat.format("yyyy-MM-dd", new Date())
					.toString();
			// fecha is overwritten with today even though the scan already set it; fechaHora and
			// updated get the current date and time.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss",
					new Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss",
					new Date()).toString();
			// A locally stored row starts with status 2; only a reply confirming the server insert
			// changes it to 1 through dbH.modificar.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"status")] = "2";

			// Dinamicamente arma los datos
			for (int i = 1; i < Constants.SYS_FIELDS.length; i++) {
				// Starting at 1 leaves out index 0, the id field that holds "-1", so neither the
				// local insert nor the service receives it.
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],
						Constants.SYS_VALUES[i]));
			}

			// Guardando en la BD Local
			long lastID = dbH.insertar(params);
			// dbH.insertar's result is taken as the new local row id; anything not above 0 counts
			// as a failed insert and keeps the form as it is for another try.
			if (lastID > 0) {
				//LOCAL INSERTADO
				func.alert(getString(R.string.msg_insertado_local));
				// The last GPS values are saved just after the local insert succeeds, so
				// compareLastValues rejects a further save until the listener stores a different
				// latitude, longitude or accuracy.
				func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);

				// Inserta el ultimo valor ingresado.
				setLastValues();
				// Si hay linea, envia los datos
				if (func.isOnline()) {
					// Agrega el ID de la tabla local
					params.add(new BasicNameValuePair("id_bd_cel", String
							.valueOf(lastID)));
					JSONObject res = null;
					try {
						// isOnline is asked again here; if it now fails, res stays null and the
						// else branch reports msg_error_no_linea. The server insert counts only
						// when the reply has success equal to 1 and msg exactly "Insertado"; any
						// other reply leaves the local row at status 2 and resets the form.
						if (func.isOnline())
							res = func.getJSONFromUrl(
									FuncionesGenerales.URL_WS + "guardaRegistro", params);
						// Quiere decir que se insertado en el WS
						if (res != null && res.has("success")
								&& !res.isNull("success")
								&& res.getInt("success") == 1
								&& res.has("msg") && !res.isNull("success")
								&& res.getString("msg").compareTo("Insertado") == 0) {

							// Cambia el status a uno
							dbH = new DBHelper(getApplicationContext(),
									"db_SIMDIA-CQ", null, 5);
							// Only the status column is sent to modificar, for the row whose id
							// insertar returned, narrowed to int.
							List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("status", "1"));

							// Actualiza en la BD local
							if (dbH.modificar((int) lastID, params2)) {
								//LA SOLICITUD DE APLICACION SE INSERTO CORRECTAMENTE
								func.alert(getString(R.string.msg_insertado_linea));
								func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
								// The form is reset only when both the server insert and the
								// status change succeed; if modificar fails, the entered values
								// stay on screen.
								setDefaults();
							} else {
								//ERROR AL ACTUALIZAR STATUS EN LOCAL
								func.alert(getString(R.string.msg_error_act_status));
								func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
							}

						} else {
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							setDefaults();
						}
					} catch (JSONException e) {
						// A JSONException, for example from getInt on a success value that is not
						// a number, only prints; the row keeps status 2 and the form is not reset.
						e.printStackTrace();
					}
				} else {
					// No hay salida a internet
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					// Offline, the row stays at status 2 locally and the form is reset for the
					// next record.
					setDefaults();
				}

			} else {
				// No se pudo insertar en la BD local
				func.alert(getString(R.string.msg_error_insertar));
				func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (Constants.isDebuggable)
				func.alert(e.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Only a new scan drops the previous one; returning from SubirDatos (code 2) or
				// from a cancelled scan keeps it.
				qrRead = false;
				// Limpia todos los valores
				setDefaults();
				// Prefixing "" turns a null extra into the text "null", which fails the numeric
				// check below, so nothing is set.
				String qr = "" + data.getStringExtra("SCAN_RESULT");

				// The scan text is split on '&' and needs seven parts: part 0 is the numeric
				// trampa_id, part 3 the campo_id, and parts 2 and 6 are only shown. For
				// "7&a&b&c&d&e&f", trampa_id is "7", campo_id "c", txtVal1 "b" and txtVal2 "f".
				// Fewer parts throw inside the try and the catch only prints, so values set before
				// the failing index remain; with five parts qrRead is already true but the labels
				// and field states below are skipped.
				try {
					// Separa por campos
					String[] partes = qr.split("&");

					// Verifica que el primer campo (trampa) sea numerico
					if (func.isNumeric(partes[0]) && partes[0].compareTo("") != 0) {
						Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
								"trampa_id")] = partes[0]; //Trampa
						Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
								"campo_id")] = partes[3]; //Campo
						Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
								"fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
						Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
								"id")] = "-1";
						qrRead = true;

						txtVal1 = (TextView) findViewById(R.id.txtVal1);
						txtVal2 = (TextView) findViewById(R.id.txtVal2);
						txtVal1.setText(partes[2]);
						txtVal2.setText(partes[6]);
						// Si tiene el GPS
						if (hasGPS) {
							// Si es precision menor o igual que maxima
							if (!hasAccuracy) {
								// With a scan held, fields open only if the last fix already
								// passed checkAccuracy; otherwise the next good fix opens them
								// through checkAccuracy, which now sees qrRead true.
								habilitar(false);
								func.setMsg(
										getString(R.string.msg_precision),
										lblInfoTop, lblInfoBottom);
							} else {
								habilitar(true);
								func.setMsg(getString(R.string.msg_listo), lblInfoTop,
										lblInfoBottom);
							}
						} else {
							habilitar(false);
							func.setMsg(
									getString(R.string.msg_habilitar_GPS),
									lblInfoTop, lblInfoBottom);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

	}

	private void checkAccuracy() {
		// Runs on every fix and in setDefaults: hasAccuracy follows accuracy against
		// Constants.MIN_ACCURACY, and fields are enabled here when accuracy passes and a scan is
		// held.
		btnGlobal = (Button) findViewById(R.id.btnGlobal);
		// Si es precision menor o igual que maxima
		if (accuracy <= Constants.MIN_ACCURACY) {
			hasAccuracy = true;
			habilitar(true);
			// Verifica si aun no lee el QR, entonces continuara en espera
			if (!qrRead) {
				func.setMsg(
						getString(R.string.msg_esperando_lectura_QR),
						lblInfoTop, lblInfoBottom);
				// Accuracy passed but no scan is held, so the fields enabled just above are
				// disabled again; the message shown is the wait for a scan.
				habilitar(false);
			} else {
				func.setMsg(getString(R.string.msg_listo),
						lblInfoTop, lblInfoBottom);
			}
		} else { // Menor que precision minima
			hasAccuracy = false;
			habilitar(false);
			// A bad fix replaces the message only if it is empty or the ready message, so messages
			// such as the wait for a scan or for GPS stay visible.
			if (lblInfoTop.getText().toString().equals("")
					|| lblInfoTop.getText().toString().equals(getString(R.string.msg_listo)))
				func.setMsg(getString(R.string.msg_precision),
						lblInfoTop, lblInfoBottom);
		}
	}

	/**
	 * Llena el combo de acuerdo a la informacion de la tabla
	 * 
	 * @param t
	 *            Nombre de la tabla
	 * @param cbo
	 *            Referencia al combo a llenar
	 */
	private void fillComboFromTable(String t, Spinner cbo) {
		try {
			// Uses the local table when it has rows; an empty table is refreshed through
			// func.updateTable when online and queried again, while offline the combo is left as
			// it is and an alert names the table. Any exception only prints.
			Cursor c = dbH.selectFromTable(t);

			// Si no tiene datos
			if (c.getCount() == 0) {
				// The empty cursor is closed before c is reassigned to the new query.
				c.close();
				// Si tiene salida a linea,obtiene datos
				if (func.isOnline()) {
					func.updateTable(t);
					c = dbH.selectFromTable(t);
					func.fillCombo(cbo, c);
				} else
					func.alert(String.format(
							getString(R.string.msg_error_update_table), t));
			} else {
				func.fillCombo(cbo, c);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void subirDatos() {
		Intent viewIntent = new Intent(getApplicationContext(),
				SubirDatos.class);
		// Request code 2 has no case in onActivityResult, so the scan and the form stay as they were.
		startActivityForResult(viewIntent, 2);
	}

	/**
	 * Valida que los datos esten completos y los asigna al vector de valores
	 * 
	 * @return boolean
	 */
	private boolean validateAndSetValues() {

		// Checks run in a fixed order and stop at the first failure with its alert: GPS on, all
		// GPS values present, scan held, a GPS value changed since the last save, accuracy, then
		// the form fields.
		boolean Result = hasGPS;
		if (!Result) {
			func.alert(getString(R.string.msg_habilitar_GPS));
		} else {
			// Validar si ya tiene los valores de GPS obtenidos.
			Result = hasAllGPSValues();
			if (!Result) {
				func.alert(getString(R.string.msg_esperando_posicion));
			} else {
				// Validar si ya se leyo el QR
				Result = qrRead;
				if (!Result) {
					func.alert(getString(R.string.msg_error_no_QR));
				} else {
					// Comparar los ultimos valores obtenidos en la consulta con
					// los valores actuales
					Result = compareLastValues();
					// compareLastValues compares the current strings with String.valueOf of the
					// last saved doubles, so a stored "12.5" equals a last value of 12.5; with all
					// three equal the save is refused.
					if (!Result) {
						func.alert(getString(R.string.msg_esperando_cambios));
					} else {
						Result = hasAccuracy;
						if (!Result) {
							func.alert(getString(R.string.msg_precision));
						} else {
							String msg = "";
							EditText txtBox = null;
							Spinner cbo = null;
							String index = "fecha_aplicacion";
							String str; //Para pedir el valor de EditText
							Calendar c = Calendar.getInstance();

							// FECHA APLICACION: requiere ano, mes y dia
							msg = getString(R.string.msg_error_validar_ano);
							// The year is checked by validaRango against the current calendar year
							// minus 1 and the current year.
							txtBox = (EditText) findViewById(R.id.txtFechaAplicacionAno);
							str = txtBox.getText().toString();

							// Validar el campo
							Result = func.isNotEmpty(str, msg);

							if (!Result) {
								// Si no es correcto, ponerle el foco
								txtBox.requestFocus();
							} else {
								Result = func.isNumeric(str);
								if (!Result)
									func.alert(msg);
								else {
									// Verifica que sea el ano actual o el
									// ano anterior
									Result = func.validaRango(Float
											.valueOf(str), msg,
											(c.get(Calendar.YEAR) - 1),
											c.get(Calendar.YEAR));
									if (!Result)
										txtBox.requestFocus();
									else {
										// Crea fecha_aplicacion
										int ano = Integer.valueOf(str);
										// fecha_aplicacion is assembled as text: the year as
										// typed, then month and day each padded to two digits.
										String fecha_aplicacion = str;
										// Validar: MES
										msg = getString(R.string.msg_error_validar_mes);
										txtBox = (EditText) findViewById(R.id.txtFechaAplicacionMes);
										str = txtBox.getText().toString();
										// Validar el campo
										Result = func.isNotEmpty(str, msg);
										if (!Result)
											txtBox.requestFocus();
										else {
											Result = func.isNumeric(str);
											if (!Result)
												func.alert(msg);
											else {
												// Verifica que este entre 1 y 12
												Result = func.validaRango(Float
														.valueOf(str), msg,
														1, 12);
												if (!Result)
													txtBox.requestFocus();
												else {
													int mes = Integer.valueOf(str);
													// Convierte a dos digitos
													String ftemp = "-"
															+ str;
													// Padding example: month "7" gives "-07" and "11"
													// gives "-11"; the value passes through
													// Integer.valueOf first, so "07" also gives "-07".
													if (Integer.valueOf(str) < 10) {
														ftemp = "-0"
																+ Integer
																		.valueOf(
																				str)
																		.toString();

													}
													fecha_aplicacion += ftemp;

													// ------------- DIA ----
													msg = getString(R.string.msg_error_validar_dia);
													txtBox = (EditText) findViewById(R.id.txtFechaAplicacionDia);
													str = txtBox.getText()
															.toString();
													Result = func.isNotEmpty(
															str, msg);
													if (!Result)
														txtBox.requestFocus();
													else {
														Result = func
																.isNumeric(str);
														if (!Result)
															func.alert(msg);
														else {
															// Verifica que no sea mayor a 31
															Result = func
																	.validaRango(
																			Float.valueOf(str),
																			msg,
																			1,
																			31);
															if (!Result)
																txtBox.requestFocus();
															else {
																// Concatenar
																int dia = Integer.valueOf(str);
																ftemp = "-"
																		+ str;

																// Convierte a
																// dos digitos
																if (Integer
																		.valueOf(str) < 10) {
																	// The day is padded the same way, so year Y with
																	// month 7 and day 5 gives "Y-07-05".
																	ftemp = "-0"
																			+ Integer
																					.valueOf(
																							str)
																					.toString();
																}

																fecha_aplicacion += ftemp;

																// Valida que la fecha no sea posterior
																// a manana ni demasiado antigua
																try {
																	Calendar c1 = new GregorianCalendar();
																	c.setLenient(false);

																	// Calendar months start at 0, hence mes - 1. c is
																	// strict, so a day past the month's end, such as 31
																	// in a 30-day month, throws at getTime.
																	c.set(ano, mes - 1, dia);
																	// manana is this moment plus one day.
																	c1.add(Calendar.DATE, 1);
																	Date manana = c1.getTime();

																	// 1382400000 ms is 16 days, so the accepted window
																	// runs from 15 days ago (manana minus 16 days) up to
																	// this time tomorrow, both at the current time of
																	// day.
																	if (c
																			.getTime()
																			.getTime() > manana
																			.getTime()
																			|| c
																					.getTime()
																					.getTime() < (manana
																					.getTime() - 1382400000L)) {
																		func.alert(getString(R.string.msg_error_validar_fecha2));
																		// A date outside the window ends validation with
																		// false; values written earlier in this method stay
																		// in SYS_VALUES.
																		return false;
																	} else {
																		// Asignar
																		// el
																		// multiarray
																		Constants.SYS_VALUES[Arrays
																				.asList(Constants.SYS_FIELDS)
																				.indexOf(
																						index)] = fecha_aplicacion;
																	}

																} catch (Exception e) {
																	// Besides an impossible date from the strict
																	// calendar, any other exception in this block also
																	// lands here and ends validation.
																	func.alert(getString(R.string.msg_error_validar_fecha));
																	return false;
																}

																// ---------
																// TIPO CONTROL
																// ---

																msg = "Verificar tipo control";
																index = "tipo_control_id";
																cbo = (Spinner) findViewById(R.id.cboTipoControl);
																str = cbo.getSelectedItem() == null ? "" : cbo.getSelectedItem().toString();

																Result = func.isNotEmpty(str, msg);
																if (!Result) {
																	cbo.requestFocus();
																} else {
																	// Catalog combos store the id that dbH.getIDPorValor
																	// finds for the selected text in the matching
																	// catalog table, not the text itself; producto, tipo
																	// and control biologico follow the same pattern.
																	Constants.SYS_VALUES[Arrays
																			.asList(Constants.SYS_FIELDS)
																			.indexOf(
																					index)] = dbH
																			.getIDPorValor(
																					"catTipoControl",
																					cbo.getSelectedItem()
																							.toString());

																	// ------------ SUPERFICIE

																	msg = "Verificar superficie (formato: #.#)";
																	// superficie and no_plantas are stored as the typed
																	// text once validaMin accepts them against 0.001.
																	index = "superficie";
																	txtBox = (EditText) findViewById(R.id.txtSuperficie);
																	str = txtBox
																			.getText()
																			.toString();

																	// Validar el
																	// campo
																	Result = func
																			.isNotEmpty(
																					str,
																					msg);
																	if (!Result) {
																		// Si no
																		// es
																		// correcto,
																		// ponerle
																		// el foco
																		txtBox.requestFocus();
																	} else {
																		Result = func
																				.isNumeric(str);
																		if (!Result)
																			func.alert(msg);
																		else {
																			// Verifica
																			// que sea
																			// mayor
																			// que 0.
																			Result = func
																					.validaMin(
																							Float.valueOf(str),
																							msg,
																							0.001f);
																			if (!Result)
																				txtBox.requestFocus();
																			else {
																				// Asignar
																				// el
																				// multiarray
																				Constants.SYS_VALUES[Arrays
																						.asList(Constants.SYS_FIELDS)
																						.indexOf(
																								index)] = str;

																				// -----------
																				// No
																				// plantas
																				index = "no_plantas";
																				msg = getString(R.string.msg_verificar_plantas);
																				txtBox = (EditText) findViewById(R.id.txtNoPlantas);
																				str = txtBox
																						.getText()
																						.toString();

																				// Validar
																				// el
																				// campo
																				Result = func
																						.isNotEmpty(
																								str,
																								msg);
																				if (!Result) {
																					// Si
																					// no
																					// es
																					// correcto,
																					// ponerle
																					// el
																					// foco
																					txtBox.requestFocus();
																				} else {
																					Result = func
																							.isNumeric(str);
																					if (!Result) {
																						func.alert(msg);
																					}
																					else {
																						// Verifica
																						// que
																						// sea
																						// mayor
																						// que
																						// 0.
																						Result = func
																								.validaMin(
																										Float.valueOf(str),
																										msg,
																										0.001f);
																						if (!Result)
																							txtBox.requestFocus();
																						else {
																							// Asignar
																							// el
																							// multiarray
																							Constants.SYS_VALUES[Arrays
																									.asList(Constants.SYS_FIELDS)
																									.indexOf(
																											index)] = str;

																							// --------
																							// producto
																							index = "producto_id";
																							msg = "Verificar producto";
																							cbo = (Spinner) findViewById(R.id.cboProducto);
																							str = cbo.getSelectedItem() == null ? "" : cbo.getSelectedItem()
																									.toString();

																							Result = func
																									.isNotEmpty(
																											str,
																											msg);
																							if (!Result)
																								cbo.requestFocus();
																							else {
																								Constants.SYS_VALUES[Arrays
																										.asList(Constants.SYS_FIELDS)
																										.indexOf(
																												index)] = dbH
																										.getIDPorValor(
																												"catProductos",
																												cbo.getSelectedItem()
																														.toString());

																								// ------------
																								// tipo
																								index = "tipo_id";
																								msg = "Verificar tipo aplicacion";
																								cbo = (Spinner) findViewById(R.id.cboTipo);
																								str = cbo.getSelectedItem() == null ? "" : cbo.getSelectedItem()
																										.toString();

																								Result = func.isNotEmpty(str, msg);
																								if (!Result) {
																									cbo.requestFocus();
																								} else {
																									Constants.SYS_VALUES[Arrays
																											.asList(Constants.SYS_FIELDS)
																											.indexOf(
																													index)] = dbH
																											.getIDPorValor(
																													"catTipoAplicacion",
																													cbo.getSelectedItem()
																															.toString());
																									// ------------
																									// control biologico
																									index = "c_biologico_id";
																									msg = "Verificar Control Biologico";
																									cbo = (Spinner) findViewById(R.id.cboCBiologico);
																									str = cbo.getSelectedItem() == null ? "" : cbo.getSelectedItem()
																											.toString();

																									Result = func.isNotEmpty(str, msg);
																									if (!Result) {
																										cbo.requestFocus();
																									} else {
																										Constants.SYS_VALUES[Arrays
																												.asList(Constants.SYS_FIELDS)
																												.indexOf(
																														index)] = dbH
																												.getIDPorValor(
																														"catControlBiologico",
																														cbo.getSelectedItem()
																																.toString());

																										// ------------------
																										// INDIVIDUOS LIBERADOS
																										index = "individuos_liberados";
																										// individuos_liberados is not taken from the form;
																										// it is always stored as "0".
																										Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
																												.indexOf(index)] = "0";
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Result is false after the first failing check; values assigned to SYS_VALUES before it
		// are not rolled back, and the next validation that gets that far writes them again.
		return Result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean regreso = true;
		try {

			// Handled items return true at once; an unknown item, or a catalog refresh that
			// throws, falls through to the superclass.
			switch (item.getItemId()) {
			case R.id.optSubir:
				subirDatos();
				return regreso;
			case R.id.optActualizar:
				// Forces a download of each of the four catalogs with updateTable and then reloads
				// its spinner; fillComboFromTable downloads again only if a table is still empty
				// and online.
				try {
					String t = "catProductos";
					Spinner cboAux = (Spinner) findViewById(R.id.cboProducto);
					func.updateTable(t);
					fillComboFromTable(t, cboAux);

					t = "catTipoAplicacion";
					cboAux = (Spinner) findViewById(R.id.cboTipo);
					func.updateTable(t);
					fillComboFromTable(t, cboAux);

					t = "catTipoControl";
					cboAux = (Spinner) findViewById(R.id.cboTipoControl);
					func.updateTable(t);
					fillComboFromTable(t, cboAux);

					t = "catControlBiologico";
					cboAux = (Spinner) findViewById(R.id.cboCBiologico);
					func.updateTable(t);
					fillComboFromTable(t, cboAux);

					return regreso;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.optSalir:
				finish();
				// finish is followed by killing this app's own process, ending it at once.
				android.os.Process.killProcess(android.os.Process.myPid());
				return regreso;

			}
			regreso = super.onOptionsItemSelected(item);

		} catch (Exception e) {
			e.printStackTrace();
			regreso = super.onOptionsItemSelected(item);
		}
		return regreso;
	}

	/**
	 * Enables or disables the four catalog spinners, the date, superficie and no_plantas inputs
	 * and btnGlobal together. A view that is not found makes the next call throw; the catch prints
	 * it and the remaining views keep their state.
	 */
	public void habilitar(boolean ac) {
		try {
			View v;
			v = findViewById(R.id.cboProducto);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.btnGlobal);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.cboTipo);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.cboCBiologico);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.cboTipoControl);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.txtFechaAplicacionAno);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.txtFechaAplicacionMes);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.txtFechaAplicacionDia);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.txtSuperficie);
			v.setClickable(ac);
			v.setEnabled(ac);

			v = findViewById(R.id.txtNoPlantas);
			v.setClickable(ac);
			v.setEnabled(ac);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets default labels and values before start
	 */
	@SuppressWarnings("deprecation")
	private void setDefaults() {

		try {
			cntxt = this;
			// Runs at start, after each scan and after each save; every call creates func and dbH
			// again and renews the request of the one location listener.
			func = new FuncionesGenerales(cntxt);

			// Asigna la clase que se encarga de la DB
			dbH = new DBHelper(getApplicationContext(), "db_SIMDIA-CQ", null, 5);

			// ----------- GPS :D ------
			mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The listener is created once and reused, so the requestLocationUpdates call on each
			// setDefaults replaces the same registration rather than adding listeners.
			if (mlocListener == null)
				mlocListener = new MyLocationListener();
			// Tiempo y distancia minimos en 0 para recibir todas las actualizaciones
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					mlocListener);

			// Verifica si el GPS esta activado
			if (mlocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// hasGPS reflects the provider only at this moment; later changes arrive through
				// the listener's provider callbacks.
				hasGPS = true;
			} else {
				hasGPS = false;
			}

			// Formatos de #.#, punto decimal, coma de miles
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
					Locale.getDefault());
			// Forcing '.' and ',' keeps the on-screen coordinates in the same form whatever the
			// device locale.
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');

			// Formato que tendran las coordenadas.
			format = new DecimalFormat("#.####", otherSymbols);
			format2 = new DecimalFormat("#.##", otherSymbols);

			// The order here fixes each field's index: 0 id, 1 imei, 2 fecha, 3 fechaHora, 4
			// longitud, 5 latitud, 6 accuracy, 7 updated, 8 status, 9 trampa_id, 10 campo_id, 11
			// fecha_aplicacion, then the form fields up to 18 superficie. insertaLocal sends every
			// field from index 1 up to SYS_FIELDS.length.
			int i = 0;
			Constants.SYS_FIELDS[i] = "id";
			i++;
			Constants.SYS_FIELDS[i] = "imei";
			i++;
			Constants.SYS_FIELDS[i] = "fecha";
			i++;
			Constants.SYS_FIELDS[i] = "fechaHora";
			i++;
			Constants.SYS_FIELDS[i] = nomLongitud;
			i++;
			Constants.SYS_FIELDS[i] = nomLatitud;
			i++;
			Constants.SYS_FIELDS[i] = nomAccuracy;
			i++;
			Constants.SYS_FIELDS[i] = "updated";
			i++;
			Constants.SYS_FIELDS[i] = "status";
			i++;
			Constants.SYS_FIELDS[i] = "trampa_id";
			i++;
			Constants.SYS_FIELDS[i] = "campo_id";
			i++;
			Constants.SYS_FIELDS[i] = "fecha_aplicacion";
			i++;
			Constants.SYS_FIELDS[i] = "producto_id";
			i++;
			Constants.SYS_FIELDS[i] = "no_plantas";
			i++;
			Constants.SYS_FIELDS[i] = "tipo_id";
			i++;
			Constants.SYS_FIELDS[i] = "tipo_control_id";
			i++;
			Constants.SYS_FIELDS[i] = "c_biologico_id";
			i++;
			Constants.SYS_FIELDS[i] = "individuos_liberados";
			i++;
			Constants.SYS_FIELDS[i] = "superficie";
			i++;
			lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
			lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);

			hasAccuracy = false;
			// checkAccuracy runs before the values are cleared and before qrRead is reset below,
			// so it judges the accuracy of the last fix and the scan state that existed before
			// this call.
			checkAccuracy();

			// Inicializa el vector de valores
			for (i = 0; i < Constants.SYS_FIELDS.length; i++) {
				// Blanks every value, including the GPS ones, so hasAllGPSValues is false until
				// the next fix even if one arrived just before.
				Constants.SYS_VALUES[i] = "";
			}

			// Obtiene el IMEI del dispositivo
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// TelephonyManager.getDeviceId supplies the imei value; id is set to "-1" and is not
			// sent, as insertaLocal starts at index 1.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"imei")] = telephonyManager.getDeviceId();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(
					"id")] = "-1";

			TextView txtLat = (TextView) findViewById(R.id.txtLat);
			TextView txtLon = (TextView) findViewById(R.id.txtLon);
			TextView txtAcc = (TextView) findViewById(R.id.txtAcc);

			txtLat.setText("");
			txtLon.setText("");
			txtAcc.setText("");

			btnGlobal = (Button) findViewById(R.id.btnGlobal);

			((TextView) findViewById(R.id.txtVal1)).setText("---");
			((TextView) findViewById(R.id.txtVal2)).setText("---");

			// Agrega los items al combo de productos
			cbo = null;
			// Each combo is filled from its catalog table, which is downloaded first when it is
			// empty and the device is online.
			cbo = (Spinner) findViewById(R.id.cboProducto);
			fillComboFromTable("catProductos", cbo);

			// Agrega los items al combo de tipodeaplicacion
			cbo = null;
			cbo = (Spinner) findViewById(R.id.cboTipo);
			fillComboFromTable("catTipoAplicacion", cbo);

			// CONTROL
			cbo = null;
			cbo = (Spinner) findViewById(R.id.cboTipoControl);
			fillComboFromTable("catTipoControl", cbo);

			// CONTROL BIOLOGICO
			cbo = null;
			cbo = (Spinner) findViewById(R.id.cboCBiologico);
			fillComboFromTable("catControlBiologico", cbo);

			Calendar c = Calendar.getInstance();
			// Asigna valores por defecto
			// Year
			edit = (EditText) findViewById(R.id.txtFechaAplicacionAno);
			edit.setText("");

			// Month
			edit = (EditText) findViewById(R.id.txtFechaAplicacionMes);
			edit.setText("");

			// Day
			edit = (EditText) findViewById(R.id.txtFechaAplicacionDia);
			edit.setText("");

			// Superficie
			edit = (EditText) findViewById(R.id.txtSuperficie);
			edit.setText("0");

			// No plantas
			edit = (EditText) findViewById(R.id.txtNoPlantas);
			edit.setText("0");

			// qrRead is cleared here, so the test below always holds and every reset ends with the
			// wait-for-scan message.
			qrRead = false;

			if (!qrRead)
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop,
						lblInfoBottom);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* Class My Location Listener */

	public class MyLocationListener implements LocationListener {

		/**
		 * Each fix updates the labels, recomputes hasAccuracy and the form state, and stores the
		 * raw values for saving. Labels are rounded to four decimals while SYS_VALUES keeps
		 * String.valueOf's full text, so a latitude of 12.345678 shows as "12.3457" but is saved
		 * as "12.345678".
		 */
		public void onLocationChanged(Location loc) {
			try {

				TextView txtLat = (TextView) findViewById(R.id.txtLat);
				TextView txtLon = (TextView) findViewById(R.id.txtLon);
				TextView txtPrec = (TextView) findViewById(R.id.txtAcc);

				// Poner todos los valores
				txtLat.setText(format.format(loc.getLatitude()));
				txtLon.setText(format.format(loc.getLongitude()));
				txtPrec.setText(format.format(loc.getAccuracy()));
				accuracy = loc.getAccuracy();

				// checkAccuracy runs before this fix is written into SYS_VALUES; if it or a label
				// lookup throws, the catch skips storing this fix.
				checkAccuracy();

				// Asignar valores en el multiarray
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLatitud)] = String.valueOf(loc
						.getLatitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomLongitud)] = String.valueOf(loc
						.getLongitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS)
						.indexOf(nomAccuracy)] = String.valueOf(loc
						.getAccuracy());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Losing GPS clears both flags and disables the form, so validateAndSetValues stops at its
		 * first check until the provider returns.
		 */
		public void onProviderDisabled(String provider) {
			func.alert(getString(R.string.msg_habilitar_GPS));
			func.setMsg(getString(R.string
					.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
			hasGPS = false;
			hasAccuracy = false;
			// Deshabilita los combos
			habilitar(false);
		}

		public void onProviderEnabled(String provider) {
			hasAccuracy = false;
			hasGPS = true;
			func.alert(getString(R.string.msg_GPS_activado));

			// Si ya leyo el QR
			if (qrRead) {
				// hasAccuracy was cleared just above, so with a scan held this test always takes
				// the else path; fields reopen only when a later fix passes checkAccuracy.
				if (hasAccuracy) {
					func.setMsg("", lblInfoTop,
							lblInfoBottom);
					// Habilita los campos
					habilitar(true);

				} else {
					func.setMsg(
							getString(R.string.edo_esperando_precision),
							lblInfoTop, lblInfoBottom);
					// Deshabilita los combos
					habilitar(false);

				}
			} else {
				func.setMsg(
						getString(R.string.msg_esperando_lectura_QR),
						lblInfoTop, lblInfoBottom);
				// Deshabilita los combos
				habilitar(false);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}
}
