package ixvilor.movil.simdiacq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base de datos local: la tabla de registros y los catalogos de los combos
 */
public class DBHelper extends SQLiteOpenHelper {

	static final String TABLA_REGISTROS = "registros";
	static final String[] CATALOGOS = { "catProductos", "catTipoAplicacion",
			"catTipoControl", "catControlBiologico" };

	public DBHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Los mismos campos que registro.insertaLocal envia
		db.execSQL("CREATE TABLE " + TABLA_REGISTROS
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT, fecha TEXT,"
				+ " fechaHora TEXT, longitud TEXT, latitud TEXT, accuracy TEXT,"
				+ " updated TEXT, status TEXT, trampa_id TEXT, campo_id TEXT,"
				+ " fecha_aplicacion TEXT, producto_id TEXT, no_plantas TEXT,"
				+ " tipo_id TEXT, tipo_control_id TEXT, c_biologico_id TEXT,"
				+ " individuos_liberados TEXT, superficie TEXT)");
		for (String t : CATALOGOS)
			db.execSQL("CREATE TABLE " + t
					+ " (id INTEGER PRIMARY KEY, valor TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLA_REGISTROS);
		for (String t : CATALOGOS)
			db.execSQL("DROP TABLE IF EXISTS " + t);
		onCreate(db);
	}

	private ContentValues valores(List<NameValuePair> params) {
		ContentValues cv = new ContentValues();
		for (NameValuePair p : params)
			cv.put(p.getName(), p.getValue());
		return cv;
	}

	/**
	 * Inserta un registro
	 * 
	 * @return el id del nuevo renglon, -1 si fallo
	 */
	public long insertar(List<NameValuePair> params) {
		return getWritableDatabase().insert(TABLA_REGISTROS, null,
				valores(params));
	}

	/**
	 * Modifica los campos dados del registro con ese id
	 */
	public boolean modificar(int id, List<NameValuePair> params) {
		return getWritableDatabase().update(TABLA_REGISTROS, valores(params),
				"id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public Cursor selectFromTable(String t) {
		return getReadableDatabase().query(t, null, null, null, null, null,
				"id");
	}

	/**
	 * Id (como texto) del renglon del catalogo con ese valor, "" si no existe
	 */
	public String getIDPorValor(String t, String valor) {
		String id = "";
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT id FROM " + t + " WHERE valor = ?",
				new String[] { valor });
		if (c.moveToFirst())
			id = c.getString(0);
		c.close();
		return id;
	}
}
