/*
 * Stand-in for JasDB's REST server (jasdb_restservice), which Maven Central does not serve.
 * It answers the REST calls of JasDB's client (RestDBSession) on localhost:7050 and hands the
 * storage and the queries on to JasDB's own local engine (LocalDBSession), under JASDB_HOME.
 * Start it with: mvn test-compile exec:java
 */
package jasdb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.renarj.jasdb.LocalDBSession;
import nl.renarj.jasdb.api.DBSession;
import nl.renarj.jasdb.api.SimpleEntity;
import nl.renarj.jasdb.api.metadata.Instance;
import nl.renarj.jasdb.api.model.EntityBag;
import nl.renarj.jasdb.api.query.QueryBuilder;
import nl.renarj.jasdb.rest.model.ErrorEntity;
import nl.renarj.jasdb.rest.model.InstanceRest;
import nl.renarj.jasdb.rest.model.RestBag;
import nl.renarj.jasdb.rest.model.RestEntity;
import nl.renarj.jasdb.rest.model.streaming.StreamableEntityCollection;
import nl.renarj.jasdb.rest.model.streaming.StreamedEntity;
import nl.renarj.jasdb.rest.serializers.json.JsonRestResponseHandler;

public class JasDbServer {

	private static final Pattern RESOURCE = Pattern.compile(
			"Instance\\(([^)]*)\\)(/Bags(?:\\(([^)]*)\\))?(/Entities(?:\\((.*)\\))?)?)?", Pattern.DOTALL);
	private static final Pattern CONDITION = Pattern.compile("([^=,]+)='(.*?)'(?:,|$)", Pattern.DOTALL);

	private final DBSession session;
	private final JsonRestResponseHandler json = new JsonRestResponseHandler();

	public JasDbServer() throws Exception {
		session = new LocalDBSession();
	}

	public static void main(String[] args) throws Exception {
		JasDbServer server = new JasDbServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 7050), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("JasDB stand-in listening on http://localhost:7050/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String resource = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
			Matcher m = RESOURCE.matcher(resource);
			if (!m.matches()) {
				send(exchange, 404, new ErrorEntity(404, "Unknown resource: " + resource));
			} else {
				send(exchange, 200, answer(exchange, m.group(1), m.group(2) != null, m.group(3), m.group(4) != null, m.group(5)));
			}
		} catch (NotFound e) {
			send(exchange, 404, new ErrorEntity(404, e.getMessage()));
		} catch (Exception e) {
			send(exchange, 500, new ErrorEntity(500, String.valueOf(e.getMessage())));
		}
	}

	private RestEntity answer(HttpExchange exchange, String instanceId, boolean bags, String bagName, boolean entities, String argument) throws Exception {
		String method = exchange.getRequestMethod();
		if (bags && bagName == null) {
			RestBag created = json.deserialize(RestBag.class, exchange.getRequestBody());
			return bagOf(instanceId, session.createOrGetBag(instanceId, created.getName()));
		}
		if (bagName == null) {
			Instance instance = session.getInstance(instanceId);
			return new InstanceRest(instance.getPath(), "OK", null, instance.getInstanceId());
		}
		EntityBag bag = session.getBag(instanceId, bagName);
		if (bag == null) {
			throw new NotFound("No bag " + bagName);
		}
		if (!entities) {
			if (method.equals("DELETE")) {
				session.removeBag(instanceId, bagName);
				return null;
			}
			return bagOf(instanceId, bag);
		}
		if (method.equals("POST")) {
			return new StreamedEntity(bag.addEntity(json.deserialize(StreamedEntity.class, exchange.getRequestBody()).getEntity()));
		}
		if (method.equals("PUT")) {
			return new StreamedEntity(bag.updateEntity(json.deserialize(StreamedEntity.class, exchange.getRequestBody()).getEntity()));
		}
		if (argument == null) {
			return new StreamableEntityCollection(bag.getEntities());
		}
		if (argument.contains("=")) {
			QueryBuilder query = QueryBuilder.createBuilder();
			Matcher condition = CONDITION.matcher(argument);
			while (condition.find()) {
				query.field(condition.group(1)).value(condition.group(2));
			}
			return new StreamableEntityCollection(bag.find(query).execute());
		}
		SimpleEntity entity;
		try {
			entity = bag.getEntity(argument);
		} catch (Exception e) {
			entity = null;
		}
		if (entity == null) {
			throw new NotFound("No entity " + argument);
		}
		if (method.equals("DELETE")) {
			bag.removeEntity(argument);
			return null;
		}
		return new StreamedEntity(entity);
	}

	private static RestBag bagOf(String instanceId, EntityBag bag) throws Exception {
		return new RestBag(instanceId, bag.getName(), bag.getSize(), bag.getDiskSize());
	}

	private void send(HttpExchange exchange, int status, RestEntity body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", json.getMediaType());
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				json.serialize(body, out);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}
		exchange.close();
	}

	private static class NotFound extends Exception {
		private static final long serialVersionUID = 1L;

		NotFound(String message) {
			super(message);
		}
	}
}
