/*
 * Runs one upload pass as soon as the activity is created, then closes it. Offline, it only shows
 * an error. Online, it reads every local record ordered by id, posts each one still at status "2"
 * to guardaRegistro, sets it to "1" when the reply confirms it, and reports how many were marked.
 */
package ixvilor.movil.simdiacq;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Envia al servidor los registros locales que siguen con status "2" y pone
 * status "1" a cada uno que el servidor confirma
 */
public class SubirDatos extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FuncionesGenerales func = new FuncionesGenerales(this);

		if (!func.isOnline()) {
			func.alert(getString(R.string.msg_error_no_linea));
		} else {
			DBHelper dbH = new DBHelper(getApplicationContext(), "db_SIMDIA-CQ", null, 5);
			int enviados = 0;
			Cursor c = dbH.selectFromTable(DBHelper.TABLA_REGISTROS);
			while (c.moveToNext()) {
				// Rows already at "1" are skipped, so a later pass never resends a confirmed
				// record.
				if (c.getString(c.getColumnIndexOrThrow("status")).compareTo("2") != 0)
					continue;
				// Los mismos campos que registro.insertaLocal, mas el id local
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// The local key goes under the name id_bd_cel instead of id.
					if (c.getColumnName(i).compareTo("id") != 0)
						params.add(new BasicNameValuePair(c.getColumnName(i), c.getString(i)));
				}
				int id = c.getInt(c.getColumnIndexOrThrow("id"));
				params.add(new BasicNameValuePair("id_bd_cel", String.valueOf(id)));

				JSONObject res = func.getJSONFromUrl(FuncionesGenerales.URL_WS
						+ "guardaRegistro", params);
				// res is null when the request or the JSON parse fails, and optInt gives 0 when
				// the key is missing; in either case the row stays "2" and is picked up by the
				// next pass.
				if (res != null && res.optInt("success") == 1
						&& res.optString("msg").compareTo("Insertado") == 0) {
					List<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("status", "1"));
					// The count includes only rows whose status update matched a row.
					if (dbH.modificar(id, params2))
						enviados++;
				}
			}
			c.close();
			func.alert(String.format(getString(R.string.msg_registros_enviados), enviados));
		}
		// Reached on both branches, so the activity closes right after its toast.
		finish();
	}
}
