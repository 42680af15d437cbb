package ixvilor.movil.simdiacq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SIMDIA-CQ web service (https://server.example/android.php/simdiacq/), which is
 * not part of this project. It serves the two calls the app makes: guardaRegistro keeps each
 * posted record and answers {"success":1,"msg":"Insertado"} (without trampa_id it answers
 * success 0), and getCatalogo answers the rows of the asked catalog ("tabla") from the data file
 * catalogos.txt (tabla, id, valor, tab separated). It serves HTTPS with a certificate for
 * server.example that keytool makes in target/servidor-simdiacq.p12 (also the client's trust
 * store), behind a proxy port that answers CONNECT: the app reaches it through the JVM's
 * https.proxyHost/https.proxyPort.
 *
 * By hand, from the project's folder: java stubs/ServidorSimdiacq.java [puerto]
 */
public class ServidorSimdiacq {

	// Llave y certificado del servidor, que tambien sirven al cliente para confiar en el
	static final String ALMACEN = "target/servidor-simdiacq.p12";
	static final String CLAVE = "simdiacq";

	// Registros recibidos por guardaRegistro, en orden de llegada
	public final List<Map<String, String>> registros = new CopyOnWriteArrayList<Map<String, String>>();
	final Map<String, List<String[]>> catalogos = new HashMap<String, List<String[]>>();
	public final SSLContext contexto;
	final HttpsServer servidor;
	final ServerSocket proxy;

	public ServidorSimdiacq(int puerto, String archivoCatalogos) throws IOException {
		for (String linea : Files.readAllLines(Paths.get(archivoCatalogos), StandardCharsets.UTF_8)) {
			String[] campos = linea.split("\t");
			if (campos.length == 3)
				catalogos.computeIfAbsent(campos[0], t -> new ArrayList<String[]>())
						.add(new String[] { campos[1], campos[2] });
		}
		contexto = contexto(Paths.get(ALMACEN), CLAVE.toCharArray());
		servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(contexto));
		servidor.createContext("/android.php/simdiacq/guardaRegistro", this::guardaRegistro);
		servidor.createContext("/android.php/simdiacq/getCatalogo", this::getCatalogo);
		servidor.start();
		proxy = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::tunel);
		t.setDaemon(true);
		t.start();
	}

	/** Llave y certificado de server.example (los hace keytool la primera vez) */
	static SSLContext contexto(Path almacen, char[] clave) throws IOException {
		try {
			if (!Files.exists(almacen)) {
				Files.createDirectories(almacen.toAbsolutePath().getParent());
				Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048",
						"-dname", "CN=server.example", "-ext", "SAN=dns:server.example", "-validity", "3650",
						"-storetype", "PKCS12", "-keystore", almacen.toString(),
						"-storepass", new String(clave), "-keypass", new String(clave)).inheritIO().start();
				if (p.waitFor() != 0)
					throw new IOException("keytool termino con " + p.exitValue());
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(almacen)) {
				ks.load(in, clave);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, clave);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Contesta el CONNECT del cliente y une su conexion con el servidor HTTPS */
	void tunel() {
		while (!proxy.isClosed()) {
			try {
				Socket cliente = proxy.accept();
				InputStream in = cliente.getInputStream();
				// Salta la peticion CONNECT y sus encabezados, hasta la linea vacia
				for (int b, n = 0; n < 4 && (b = in.read()) >= 0;)
					n = b == '\r' || b == '\n' ? n + 1 : 0;
				cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				Socket destino = new Socket("127.0.0.1", servidor.getAddress().getPort());
				pasar(in, destino);
				pasar(destino.getInputStream(), cliente);
			} catch (IOException e) {
				// El proxy se cerro en detener()
			}
		}
	}

	static void pasar(InputStream de, Socket a) {
		Thread t = new Thread(() -> {
			try {
				de.transferTo(a.getOutputStream());
				a.shutdownOutput();
			} catch (IOException e) {
				// La otra punta cerro la conexion
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int puerto() {
		return proxy.getLocalPort();
	}

	public void detener() throws IOException {
		servidor.stop(0);
		proxy.close();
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
		System.out.println("Servidor SIMDIA-CQ de prueba: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.puerto()
				+ " -Djavax.net.ssl.trustStore=" + ALMACEN + " -Djavax.net.ssl.trustStorePassword=" + CLAVE);
	}
}
