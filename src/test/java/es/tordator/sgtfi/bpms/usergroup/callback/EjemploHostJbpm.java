package es.tordator.sgtfi.bpms.usergroup.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.jbpm.services.task.utils.TaskFluent;
import org.jbpm.test.persistence.util.PersistenceUtil;
import org.kie.api.runtime.EnvironmentName;
import org.kie.api.runtime.manager.RuntimeEnvironmentBuilder;
import org.kie.api.runtime.manager.RuntimeManager;
import org.kie.api.runtime.manager.RuntimeManagerFactory;
import org.kie.api.task.TaskService;
import org.kie.api.task.model.OrganizationalEntity;
import org.kie.api.task.model.TaskSummary;
import org.kie.internal.runtime.manager.context.EmptyContext;

// Example host, doing a jBPM server's part: it starts jBPM, which loads the callback named by
// org.jbpm.ht.custom.callback, adds one human task whose potential users and groups are its two
// arguments (comma-separated), prints those that jBPM kept and the tasks jBPM offers each user given.
public class EjemploHostJbpm {

	private static Map<String, Object> contexto;
	private static RuntimeManager manager;

	public static TaskService iniciar() {
		contexto = PersistenceUtil.setupWithPoolingDataSource("org.jbpm.persistence.jpa", "jdbc/jbpm-ds");
		manager = RuntimeManagerFactory.Factory.get().newSingletonRuntimeManager(RuntimeEnvironmentBuilder.Factory.get()
				.newDefaultBuilder()
				.entityManagerFactory((EntityManagerFactory) contexto.get(EnvironmentName.ENTITY_MANAGER_FACTORY))
				.get());
		return manager.getRuntimeEngine(EmptyContext.get()).getTaskService();
	}

	public static void parar() {
		manager.close();
		PersistenceUtil.cleanUp(contexto);
	}

	// Adds the task and answers the ids of the potential owners that jBPM kept.
	public static List<String> anadirTarea(TaskService taskService, String nombre, String[] usuarios, String[] grupos) {
		// A jBPM server makes its admin user a business administrator of every task, as here.
		TaskFluent tarea = new TaskFluent().setName(nombre).setAdminUser(System.getProperty("org.jbpm.ht.admin.user"));
		for (String usuario : usuarios) {
			tarea.addPotentialUser(usuario);
		}
		for (String grupo : grupos) {
			tarea.addPotentialGroup(grupo);
		}
		long taskId = taskService.addTask(tarea.getTask(), new HashMap<String, Object>());
		List<String> potentialOwners = new ArrayList<String>();
		for (OrganizationalEntity entidad : taskService.getTaskById(taskId).getPeopleAssignments().getPotentialOwners()) {
			potentialOwners.add(entidad.getId());
		}
		return potentialOwners;
	}

	public static List<String> tareasOfrecidas(TaskService taskService, String userId) {
		List<String> tareas = new ArrayList<String>();
		for (TaskSummary tarea : taskService.getTasksAssignedAsPotentialOwner(userId, "en-UK")) {
			tareas.add(tarea.getName());
		}
		return tareas;
	}

	public static void main(String[] args) {
		String[] usuarios = args[0].split(",");
		TaskService taskService = iniciar();
		int estado = 0;
		try {
			System.out.println("Potential owners kept by jBPM: " + anadirTarea(taskService, "Revisar expediente", usuarios, args[1].split(",")));
			for (String usuario : usuarios) {
				try {
					System.out.println("Tasks offered to " + usuario + ": " + tareasOfrecidas(taskService, usuario));
				} catch (RuntimeException e) {
					System.out.println("Tasks offered to " + usuario + ": none, " + e.getMessage());
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			estado = 1;
		}
		parar();
		// jBPM's transaction manager leaves a recovery thread running, so the example ends the JVM itself.
		System.exit(estado);
	}
}
