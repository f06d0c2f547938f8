// Stand-in for the Sandbox Financiero users and autoridades services, for tests and tries on this
// machine only: it is not the real services. It serves the records of a JSON data file, each top-level
// field a collection at /<field>: GET /<field> answers the whole list and GET /<field>/<id> the record
// whose id matches, or 404. The autoridades collection asks for HTTP Basic credentials.
package sandbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class SandboxFinancieroStub {

	public static HttpServer start(int port, String dataFile, final String user, final String password) throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		for (final Map.Entry<String, JsonNode> coleccion : mapper.readTree(new File(dataFile)).properties()) {
			final Authenticator autenticador = !coleccion.getKey().equals("autoridades") ? null : new BasicAuthenticator("autoridades") {
				@Override
				public boolean checkCredentials(String u, String p) {
					return u.equals(user) && p.equals(password);
				}
			};
			server.createContext("/" + coleccion.getKey(), exchange -> {
				String[] partes = exchange.getRequestURI().getPath().split("/");
				JsonNode cuerpo = null;
				if (partes.length == 2 && partes[1].equals(coleccion.getKey())) {
					cuerpo = coleccion.getValue();
				} else if (partes.length == 3 && partes[1].equals(coleccion.getKey())) {
					for (JsonNode registro : coleccion.getValue()) {
						if (registro.path("id").asText().equals(partes[2])) {
							cuerpo = registro;
						}
					}
				}
				int status = cuerpo == null ? 404 : 200;
				// On failure the authenticator sets the Basic challenge on the response.
				if (autenticador != null && !(autenticador.authenticate(exchange) instanceof Authenticator.Success)) {
					status = 401;
				}
				byte[] bytes = mapper.writeValueAsBytes(status == 200 ? cuerpo : mapper.createObjectNode().put("error", status));
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	// Arguments: port, data file, autoridades user, autoridades password.
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Sandbox Financiero stand-in on http://localhost:" + args[0]);
	}
}
