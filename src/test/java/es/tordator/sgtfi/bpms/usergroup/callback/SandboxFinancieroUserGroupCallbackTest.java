/*
 * Tests the callback as jBPM uses it. A stub server on a free port serves users and autoridades,
 * every host setting points at it, and jBPM is started once for the whole class through
 * EjemploHostJbpm. Some tests go through jBPM's task service, so tasks added by one test remain
 * for the rest. Others build a callback on its own through callbackCon, which changes system
 * properties only while that callback is created. System properties are shared by all tests, which
 * is why each change is undone.
 */
package es.tordator.sgtfi.bpms.usergroup.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jbpm.runtime.manager.impl.identity.UserDataServiceProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kie.api.task.TaskService;
import org.kie.api.task.UserGroupCallback;

import com.sun.net.httpserver.HttpServer;

import sandbox.SandboxFinancieroStub;

// The callback is created by jBPM's own loader, as in a jBPM server, against the stand-in from stubs/.
public class SandboxFinancieroUserGroupCallbackTest {

	private static final String PREFIJO = "es.tordator.sgtfi.sandbox.";
	private static HttpServer sandbox;
	private static TaskService taskService;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below. The user and password
		// must match the autoridades credentials set below, or autoridad lookups find nothing.
		sandbox = SandboxFinancieroStub.start(0, "stubs/sandbox.json", "sgtfi", "secreto");
		String host = "http://localhost:" + sandbox.getAddress().getPort();
		// The callback keeps the settings it was created with. callbackCon restores the properties
		// before its callbacks are used, yet the tests below still see the changed hosts.
		ajustar("org.jbpm.ht.callback", "custom", "org.jbpm.ht.custom.callback", SandboxFinancieroUserGroupCallback.class.getName(),
				"org.jbpm.ht.admin.user", "Administrator", "org.jbpm.ht.admin.group", "Administrators",
				PREFIJO + "usergroup.host", host, PREFIJO + "autoridades.host", host,
				PREFIJO + "usergroup.users.path", "/usuarios", PREFIJO + "usergroup.groups.path", "/roles",
				PREFIJO + "usergroup.personas.path", "/personas", PREFIJO + "usergroup.user.groups.path", "/usuarios",
				PREFIJO + "usergroup.autoridades.path", "/autoridades", PREFIJO + "usergroup.organoconsultivo.id", "3",
				PREFIJO + "usergroup.autoridades.user", "sgtfi", PREFIJO + "usergroup.autoridades.password", "secreto");
		// Comes after the properties, which jBPM reads to create the callback.
		taskService = EjemploHostJbpm.iniciar();
	}

	@AfterClass
	public static void parar() {
		EjemploHostJbpm.parar();
		sandbox.stop(0);
	}

	// Sets system properties from name and value pairs; a null value unsets one.
	private static void ajustar(String... ajustes) {
		// Expects names and values in turns. An odd count fails on the last name with
		// ArrayIndexOutOfBoundsException, after the earlier pairs are already set.
		for (int i = 0; i < ajustes.length; i += 2) {
			if (ajustes[i + 1] == null) {
				System.clearProperty(ajustes[i]);
			} else {
				System.setProperty(ajustes[i], ajustes[i + 1]);
			}
		}
	}

	// Creates the callback through jBPM's loader with some settings changed.
	private static UserGroupCallback callbackCon(String... ajustes) {
		// The clone is a snapshot. System.setProperties later replaces the whole set, which drops
		// properties that ajustar added as well as restoring changed ones, even when creation
		// throws.
		Properties anteriores = (Properties) System.getProperties().clone();
		ajustar(ajustes);
		try {
			return UserDataServiceProvider.getUserGroupCallback();
		} finally {
			System.setProperties(anteriores);
		}
	}

	@Test
	public void jbpmCreatesTheCallbackFromSystemPropertiesAndRefusesAMissingOne() {
		assertTrue(callbackCon() instanceof SandboxFinancieroUserGroupCallback);
		// Unsetting one required setting makes creation fail, and jBPM's loader gives back a
		// RuntimeException whose cause is the callback's IllegalArgumentException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> callbackCon(PREFIJO + "usergroup.organoconsultivo.id", null));
		assertTrue(e.getCause() instanceof IllegalArgumentException);
	}

	@Test
	public void jbpmKeepsOnlyThePotentialOwnersThatExist() {
		// Of these, nadie, rol_9 and autoridad_07 are expected to be dropped. autoridad_07 is
		// dropped while autoridad_7 is kept, so a group id must match exactly, not as a number.
		List<String> kept = EjemploHostJbpm.anadirTarea(taskService, "Alta", new String[] {"ana", "nadie"},
				new String[] {"rol_2", "rol_9", "autoridad_7", "autoridad_07"});
		// Sorted so that the assertion does not depend on the order jBPM returns.
		Collections.sort(kept);
		assertEquals(Arrays.asList("ana", "autoridad_7", "rol_2"), kept);
	}

	@Test
	public void jbpmOffersATaskToTheUsersOfItsGroups() {
		// Only groups are given, so users can be offered this task through a group alone.
		EjemploHostJbpm.anadirTarea(taskService, "Informe", new String[0], new String[] {"rol_2", "autoridad_7"});
		assertTrue(EjemploHostJbpm.tareasOfrecidas(taskService, "luis").contains("Informe"));
		// marta is of the organo consultivo role: her group comes from her persona's autoridad.
		assertTrue(EjemploHostJbpm.tareasOfrecidas(taskService, "marta").contains("Informe"));
		// ana is expected to be in neither rol_2 nor autoridad_7.
		assertFalse(EjemploHostJbpm.tareasOfrecidas(taskService, "ana").contains("Informe"));
		// For an unknown user the task query throws instead of returning an empty list.
		assertThrows(RuntimeException.class, () -> EjemploHostJbpm.tareasOfrecidas(taskService, "nadie"));
	}

	@Test
	public void adminUserAndGroupAreAnsweredWithoutAskingAnyService() {
		// Port 1 is expected to have no service, so any request would fail. The admin answers come
		// from the admin user and group properties.
		UserGroupCallback callback = callbackCon(PREFIJO + "usergroup.host", "http://localhost:1");
		assertTrue(callback.existsUser("Administrator"));
		assertTrue(callback.existsGroup("Administrators"));
		assertEquals(Arrays.asList("Administrators"), callback.getGroupsForUser("Administrator"));
	}

	@Test
	public void groupIdsOfAnotherFormAreRefused() {
		UserGroupCallback callback = callbackCon();
		assertThrows(IllegalArgumentException.class, () -> callback.existsGroup("grupo_1"));
		assertThrows(IllegalArgumentException.class, () -> callback.existsGroup("rol_1_2"));
	}

	@Test
	public void statusesOtherThan2xxOr4xxAreErrors() throws Exception {
		// Answers 500 with the two-byte body {} on every path, so the body parses and only the
		// status makes the calls fail.
		HttpServer averiado = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		averiado.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		averiado.start();
		String host = "http://localhost:" + averiado.getAddress().getPort();
		// Both hosts point here so that user, rol and autoridad lookups all get the 500.
		UserGroupCallback callback = callbackCon(PREFIJO + "usergroup.host", host, PREFIJO + "autoridades.host", host);
		try {
			assertThrows(RuntimeException.class, () -> callback.existsUser("ana"));
			assertThrows(RuntimeException.class, () -> callback.existsGroup("rol_1"));
			assertThrows(RuntimeException.class, () -> callback.existsGroup("autoridad_7"));
			assertThrows(RuntimeException.class, () -> callback.getGroupsForUser("ana"));
		} finally {
			averiado.stop(0);
		}
	}

	@Test
	public void wrongAutoridadesCredentialsFindNoAutoridad() {
		// The stub answers 401 to the wrong password, and as a 4xx status it is taken as no
		// autoridad rather than as an error.
		assertFalse(callbackCon(PREFIJO + "usergroup.autoridades.password", "mal").existsGroup("autoridad_7"));
	}
}
