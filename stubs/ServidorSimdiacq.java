package ixvilor.movil.simdiacq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SIMDIA-CQ web service (http://server.example/android.php/simdiacq/), which is
 * not part of this project. It serves the two calls the app makes: guardaRegistro keeps each
 * posted record and answers {"success":1,"msg":"Insertado"} (without trampa_id it answers
 * success 0), and getCatalogo answers the rows of the asked catalog ("tabla") from the data file
 * catalogos.txt (tabla, id, valor, tab separated). The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, so it accepts the absolute request target of a proxied request.
 *
 * By hand, from the project's folder: java stubs/ServidorSimdiacq.java [puerto]
 */
public class ServidorSimdiacq {

	// Registros recibidos por guardaRegistro, en orden de llegada
	public final List<Map<String, String>> registros = new CopyOnWriteArrayList<Map<String, String>>();
	final Map<String, List<String[]>> catalogos = new HashMap<String, List<String[]>>();
	final HttpServer servidor;

	public ServidorSimdiacq(int puerto, String archivoCatalogos) throws IOException {
		for (String linea : Files.readAllLines(Paths.get(archivoCatalogos), StandardCharsets.UTF_8)) {
			String[] campos = linea.split("\t");
			if (campos.length == 3)
				catalogos.computeIfAbsent(campos[0], t -> new ArrayList<String[]>())
						.add(new String[] { campos[1], campos[2] });
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/android.php/simdiacq/guardaRegistro", this::guardaRegistro);
		servidor.createContext("/android.php/simdiacq/getCatalogo", this::getCatalogo);
		servidor.start();
	}

	public int puerto() {
		return servidor.getAddress().getPort();
	}

	public void detener() {
		servidor.stop(0);
	}

	static Map<String, String> leerFormulario(HttpExchange ex) throws IOException {
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> campos = new LinkedHashMap<String, String>();
		for (String par : cuerpo.split("&")) {
			int i = par.indexOf('=');
			if (i > 0)
				campos.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
		}
		return campos;
	}

	static void responder(HttpExchange ex, String json) throws IOException {
		byte[] datos = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, datos.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(datos);
		}
	}

	void guardaRegistro(HttpExchange ex) throws IOException {
		Map<String, String> registro = leerFormulario(ex);
		if (registro.getOrDefault("trampa_id", "").isEmpty()) {
			responder(ex, "{\"success\":0,\"msg\":\"Falta trampa_id\"}");
		} else {
			registros.add(registro);
			responder(ex, "{\"success\":1,\"msg\":\"Insertado\"}");
		}
	}

	void getCatalogo(HttpExchange ex) throws IOException {
		List<String[]> filas = catalogos.get(leerFormulario(ex).get("tabla"));
		if (filas == null) {
			responder(ex, "{\"success\":0,\"msg\":\"Catalogo desconocido\"}");
			return;
		}
		StringBuilder json = new StringBuilder("{\"success\":1,\"datos\":[");
		for (String[] fila : filas) {
			if (json.charAt(json.length() - 1) == '}')
				json.append(',');
			json.append("{\"id\":").append(Integer.parseInt(fila[0])).append(",\"valor\":\"")
					.append(fila[1].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		responder(ex, json.append("]}").toString());
	}

	public static void main(String[] args) throws IOException {
		ServidorSimdiacq s = new ServidorSimdiacq(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				"stubs/catalogos.txt");
		System.out.println("Servidor SIMDIA-CQ de prueba en 127.0.0.1:" + s.puerto());
	}
}
