package ixvilor.movil.simdiacq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Funciones de uso general: mensajes, validaciones, red y catalogos
 */
public class FuncionesGenerales {

	static final String URL_WS = "https://server.example/android.php/simdiacq/";

	Context cntxt;

	public FuncionesGenerales(Context cntxt) {
		this.cntxt = cntxt;
	}

	public void alert(String msg) {
		Toast.makeText(cntxt, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Muestra el mensaje en las etiquetas superior e inferior
	 */
	public void setMsg(String msg, TextView top, TextView bottom) {
		top.setText(msg);
		bottom.setText(msg);
	}

	@SuppressWarnings("deprecation")
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) cntxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Envia los parametros por POST y regresa la respuesta como JSON, null si
	 * algo falla
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder datos = new StringBuilder();
			for (NameValuePair p : params) {
				if (datos.length() > 0)
					datos.append('&');
				datos.append(URLEncoder.encode(p.getName(), "UTF-8"));
				// Un valor nulo (un campo vacio en la BD local) va solo con su nombre
				if (p.getValue() != null)
					datos.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(datos.toString().getBytes("UTF-8"));
			os.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			StringBuilder json = new StringBuilder();
			String linea;
			while ((linea = br.readLine()) != null)
				json.append(linea);
			br.close();
			return new JSONObject(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Valida que el valor no este vacio, si lo esta muestra msg
	 */
	public boolean isNotEmpty(String str, String msg) {
		if (str.trim().length() > 0)
			return true;
		alert(msg);
		return false;
	}

	/**
	 * Valida que min <= valor <= max, si no muestra msg
	 */
	public boolean validaRango(float valor, String msg, float min, float max) {
		if (valor >= min && valor <= max)
			return true;
		alert(msg);
		return false;
	}

	/**
	 * Valida que valor >= min, si no muestra msg
	 */
	public boolean validaMin(float valor, String msg, float min) {
		if (valor >= min)
			return true;
		alert(msg);
		return false;
	}

	/**
	 * Descarga el catalogo del servidor y reemplaza los renglones de la tabla
	 * local
	 */
	public void updateTable(String t) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tabla", t));
		JSONObject res = getJSONFromUrl(URL_WS + "getCatalogo", params);
		SQLiteDatabase db = new DBHelper(cntxt, "db_SIMDIA-CQ", null, 5)
				.getWritableDatabase();
		db.beginTransaction();
		try {
			JSONArray datos = res.getJSONArray("datos");
			db.delete(t, null, null);
			for (int i = 0; i < datos.length(); i++) {
				ContentValues cv = new ContentValues();
				cv.put("id", datos.getJSONObject(i).getInt("id"));
				cv.put("valor", datos.getJSONObject(i).getString("valor"));
				db.insertOrThrow(t, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			alert(String.format(cntxt.getString(R.string.msg_error_update_table), t));
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Llena el combo con la columna valor de los renglones del cursor
	 */
	public void fillCombo(Spinner cbo, Cursor c) {
		List<String> valores = new ArrayList<String>();
		while (c.moveToNext())
			valores.add(c.getString(c.getColumnIndexOrThrow("valor")));
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(cntxt,
				android.R.layout.simple_spinner_item, valores);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
	}
}
