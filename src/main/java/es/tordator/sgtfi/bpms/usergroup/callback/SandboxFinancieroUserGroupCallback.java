/*
 * Answers the task engine's user and group lookups by calling remote REST services over HTTP and
 * reading their JSON replies. The constructor reads every host, path and credential from system
 * properties and builds one client that all calls share through executeGet. Group ids take the
 * form rol_<id> or autoridad_<id>. getGroupsForUser produces these names, and existsGroup parses
 * them. The configured administrator user and group bypass the remote calls.
 */
package es.tordator.sgtfi.bpms.usergroup.callback;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.kie.api.task.UserGroupCallback;

public class SandboxFinancieroUserGroupCallback implements UserGroupCallback  {

	private String sandboxUsersHost;
	private String sandboxAutoridadesHost;
	private String usersPath;
	private String groupsPath;
	private String groupsForUserPath;
	private String personasPath;
	private String idOrganoConsultivo;
	private String autoridadesPath;
	private String autoridadesUser;
	private String autoridadesPassword;
	private String administratorUser;
	private String administratorsGroup;
	
	/**
	 * Built once in the constructor and reused for every request, so connections are pooled across
	 * lookups.
	 */
	private CloseableHttpClient httpclient;
	private ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Properties are read at construction time, so they must be set before the engine instantiates
	 * this callback.
	 */
	public SandboxFinancieroUserGroupCallback() {

		sandboxUsersHost = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.host");
		sandboxAutoridadesHost = System.getProperty("es.tordator.sgtfi.sandbox.autoridades.host");
		usersPath = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.users.path");
		groupsPath = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.groups.path");
		personasPath = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.personas.path");
		groupsForUserPath = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.user.groups.path");
		autoridadesPath = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.autoridades.path");
		autoridadesUser = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.autoridades.user");
		autoridadesPassword = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.autoridades.password");
		idOrganoConsultivo = System.getProperty("es.tordator.sgtfi.sandbox.usergroup.organoconsultivo.id");
		administratorUser = System.getProperty("org.jbpm.ht.admin.user");
		administratorsGroup = System.getProperty("org.jbpm.ht.admin.group");
		
		// Only these seven values are checked; the personas path, the autoridades credentials and
		// the administrator names may be absent without stopping construction.
		if(sandboxUsersHost == null || sandboxUsersHost.isEmpty()
		|| sandboxAutoridadesHost == null || sandboxAutoridadesHost.isEmpty()
		|| usersPath == null || usersPath.isEmpty() 
		|| groupsPath == null || groupsPath.isEmpty()
		|| groupsForUserPath == null || groupsForUserPath.isEmpty()
		|| autoridadesPath == null || autoridadesPath.isEmpty()
		|| idOrganoConsultivo == null || idOrganoConsultivo.isEmpty())
			throw new IllegalArgumentException("Unable to create Sandbox callback: missing callback parameters.");
		
		
		CredentialsProvider provider = new BasicCredentialsProvider();
		UsernamePasswordCredentials credentials
		= new UsernamePasswordCredentials(autoridadesUser, autoridadesPassword);
		// AuthScope.ANY offers the autoridades credentials to any host that issues an
		// authentication challenge, including the users host.
		provider.setCredentials(AuthScope.ANY, credentials);
		
		httpclient = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build();
	}

	/**
	 * A 2xx status means the group exists and a 4xx means it does not; any other status or an I/O
	 * failure becomes a RuntimeException.
	 */
	@Override
	public boolean existsGroup(String groupId) {
		
		HttpGetResponse response;
		System.out.println("Checking if groupId "+groupId+" exists...");
		
		// The administrator group is accepted before parsing, so it does not have to follow the
		// rol_/autoridad_ format.
		if(groupId.equals(administratorsGroup)){
			return true;
		}
		
		// Splitting on every underscore means "rol_12" gives ["rol", "12"], while "rol_a_b" gives
		// three parts and is rejected below.
		String[] compositeGroupId = groupId.split("_");
		
		if(compositeGroupId.length != 2 || (!compositeGroupId[0].equals("rol") && !compositeGroupId[0].equals("autoridad"))){
			throw new IllegalArgumentException("Wrong groupId format, it must be either rol_<rolId> or autoridad_<autoridadId>"); 
		}
		
		if(compositeGroupId[0].equals("rol")){
			try {
				response = executeGet(sandboxUsersHost + groupsPath + "/" + compositeGroupId[1]);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
	        if (response.getResponseCode() >=200 && response.getResponseCode() < 300) {
	        	System.out.println("groupId "+groupId+" exists!!");
	            return true;
	        } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
	        	System.out.println("groupId "+groupId+" doesn't exist!!");
	            return false;
	        } else {
	            throw new RuntimeException("Exception caught with response "+response.getResponseCode());
	        }
		}
		else{
			try {
				// No single-autoridad endpoint is used: the whole list is fetched and searched on
				// every call.
				response = executeGet(sandboxAutoridadesHost + autoridadesPath);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
	        if (response.getResponseCode() >=200 && response.getResponseCode() < 300) {
	        	// the group exists if its id is among the listed autoridades
	    		JsonNode autoridadesResponse = response.getResponseBody();
	    		Iterator<JsonNode> iterator = autoridadesResponse.iterator();
	    		while(iterator.hasNext()){
	    			JsonNode autoridad = iterator.next();
	    			// Ids are compared as decimal strings of the int value, so "autoridad_5"
	    			// matches id 5 but "autoridad_05" does not. A non-numeric id reads as 0.
	    			int autoridadIdIteration = autoridad.get("id").asInt();
	    			if(compositeGroupId[1].equals(String.valueOf(autoridadIdIteration))){
	    				System.out.println("groupId (autoridad)"+groupId+" exists!!");
	    				return true;
	    			}
	    		}
	        } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
	        	System.out.println("groupId (autoridad) "+groupId+" doesn't exists!!");
	            return false;
	        } else {
	            throw new RuntimeException("Exception caught with response "+response.getResponseBody());
	        }
		}
		// Reached only when the autoridades list was fetched successfully but no entry matched.
		return false;
	}

	/**
	 * A 2xx reply for the user resource means the user exists and a 4xx means it does not; any
	 * other status throws.
	 */
	@Override
	public boolean existsUser(String userId) {
		
		HttpGetResponse response;
		System.out.println("Checking if userId "+userId+" exist...");
		
		if(userId.equals(administratorUser)){
			return true;
		}
		
		try {
			response = executeGet(sandboxUsersHost + usersPath + "/" + userId);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
        if (response.getResponseCode() >=200 && response.getResponseCode() < 300){
            return true;
        } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
            return false;
        } else {
            throw new RuntimeException("Exception caught with response "+response.getResponseCode());
        }
	}

	/**
	 * The result always holds exactly one group: the administrator group, one rol_ group, or one
	 * autoridad_ group. Every failure throws instead of returning an empty list.
	 */
	@Override
	public List<String> getGroupsForUser(String userId) {

		System.out.println("Retrieving groups for user "+userId);
		
		List<String> groupsList = new ArrayList<String>();
		
		if(userId.equals(administratorUser)){
			groupsList.add(administratorsGroup);
		}
		else{
			HttpGetResponse response;
			try {
				response = executeGet(sandboxUsersHost + usersPath + "/" + userId);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
		    if (response.getResponseCode() >=200 && response.getResponseCode() < 300){
		    	JsonNode userInfo = response.getResponseBody();
		    	if(userInfo == null){
					throw new RuntimeException("User "+userId+" has no info available or doesn't exist");
		    	}
		    	
				// toString() renders the JSON node as written, so a numeric rolId of 7 yields "7"
				// and the group "rol_7". The reply must contain rolId.
				String rolId = userInfo.get("rolId").toString();
				
				// Users whose role equals the configured organo consultivo id are grouped by their
				// autoridad rather than by role, which needs a second lookup through their
				// persona.
				if(!rolId.equals(idOrganoConsultivo)){
					groupsList.add("rol_"+rolId);
				}
				else{
					// personaId is rendered the same way as rolId and appended directly to the
					// personas path.
					String personaId = userInfo.get("personaId").toString();
					try {
						response = executeGet(sandboxUsersHost + personasPath + "/" + personaId);
					} catch (IOException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					
					// Any non-2xx status for the persona is treated as a missing persona, with no
					// separate 5xx handling.
					if(response.getResponseCode() < 200 || response.getResponseCode() >= 300){
						throw new RuntimeException("Persona "+personaId+" has no info available or doesn't exist");
					}

					// The autoridad id is taken from the persona reply, so that reply must contain
					// autoridadId; for example, 3 produces "autoridad_3", which existsGroup then
					// looks up in the autoridades list.
					String autoridadId = response.getResponseBody().get("autoridadId").toString();
					
					groupsList.add("autoridad_"+autoridadId);
				}
		        
		    } else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500) {
				throw new RuntimeException("User "+userId+" has no info available or doesn't exist");
		    } else {
		        throw new RuntimeException("Exception caught with response "+response.getResponseBody());
		    }
		}
		return groupsList;
	}
	
	/**
	 * Sends a GET to the full URL, then returns the status code together with the body parsed as
	 * JSON. An I/O failure is passed to the caller.
	 */
	private HttpGetResponse executeGet(String path) throws IOException{

		HttpGet httpGet = new HttpGet(path);
		CloseableHttpResponse response = null;
		HttpEntity entity = null;
		String stringResponse = "";
		int responseCode = -1;
		
		// An exception here leaves no response to close, which is why the try block starts after
		// this call.
		response = httpclient.execute(httpGet);
		
		try {
			responseCode = response.getStatusLine().getStatusCode();
			
			entity = response.getEntity();
			stringResponse = EntityUtils.toString(entity);
			
			// Consuming the entity and closing the response releases the connection for reuse;
			// the response is closed even when reading the body fails.
			EntityUtils.consume(entity);
		} finally {
			response.close();
		}
		
		// Parsing happens after the response is closed, because the body was already copied into a
		// string.
		return new HttpGetResponse(responseCode, mapper.readTree(stringResponse));
	}

}
