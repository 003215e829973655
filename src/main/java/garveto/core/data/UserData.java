package garveto.core.data;

import garveto.core.data.comparators.JobComparator;
import garveto.core.data.predicates.KeyStartsWithPredicate;

import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;
import com.hazelcast.query.EntryObject;
import com.hazelcast.query.PagingPredicate;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.PredicateBuilder;
import com.hazelcast.query.Predicates;

import io.jcluster.JCluster;
import io.jsync.app.core.Cluster;
import io.jsync.eventbus.EventBus;
import io.jsync.json.JsonObject;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A utility class for handling application tasks like fetching, creating, and setting objects.
 */
public class UserData {
	
	private UserData() {}
	
	private static Cluster cluster = JCluster.activeInstance().cluster();
	
	/**
	 * Represents a copy of all the users currently active on the system.
	 */
	private static IMap<String, User> users = cluster.data().persistentMap("users");
	
	/**
	 * Represents a list of metadata on the system.
	 */
	private static IMap<String, Meta> userMeta = cluster.data().persistentMap("users.meta");
	
	/**
	 * Represents a copy of all the jobs on the system.
	 */
	private static IMap<String, Job> jobs = cluster.data().persistentMap("jobs");
	
	/**
	 * Represents a list of job tokens that are currently being executed.
	 */
	private static ISet<String> jobsBeingExecuted = cluster.data().getSet("jobs.executing");
	
	/**
	 * Represents a list of jobs and their respected servers that are executing them
	 */
	private static IMap<String, String> jobsBeingExecutedNodes = cluster.data().getMap("jobs.executing.nodes");
	
	/**
	 * Represents a copy of the list of job servers currently available.
	 */
	private static IMap<String, JsonObject> registeredJobServers = cluster.data().getMap("job.server.nodes");
	
	/**
	 * Create a new account.
	 * 
	 * @param username A string representing a target username for the new account.
	 * @param password A string representing a target password for the new account.
	 * @return The user object that now represents the new user (null if the username is already taken)
	 */
	public static User createUser(String username, String password) {
		if(getUserByUsername(username) == null) {
			User user = new User();
			user.username = username;
			user.enabled = true;
			users.set(user.token(), user);
			setUserPassword(user, password);
			setUserMetaDefaults(user);
			return user;
		}
		return null;
	}
	
	/**
	 * Delete an account, optionally along with all its jobs, files, etc.
	 * 
	 * @param user The user object that represents the user to delete.
	 * @param purgeAll If true then the user's metadata, data bus entries, files and jobs are removed as well.
	 * @return True if the user has been deleted (false otherwise)
	 */
	public static boolean deleteUser(User user, boolean purgeAll) {
		if(getUserByToken(user.token()) != null) {
			if(purgeAll) {
				Predicate p = Predicates.equal("userToken", user.token());
				
				//First remove the user's metadata
				Collection<String> metaKeys = userMeta.keySet(p);
				for(String key : metaKeys) {
					userMeta.remove(key);
				}
				
				//Remove the user's data within the data bus.
				IMap<String, String> dataBus = cluster.data().persistentMap("dataBus");
				String baseIdentifier = "internal.private_..." + user.token() + "_job_dataBus_internal_";
				Collection<String> dataBusKeys = dataBus.keySet(new KeyStartsWithPredicate(baseIdentifier));
				for(String key : dataBusKeys) {
					dataBus.remove(key);
				}
				
				//Remove the user's files
				IMap files = cluster.data().persistentMap("files");
				Collection<String> fileKeys = files.keySet(p);
				for(String key : fileKeys) {
					files.remove(key);
				}
				//Remove the user's jobs
				Collection<String> jobKeys = jobs.keySet(p);
				for(String key : jobKeys) {
					jobs.remove(key);
				}
				
			}
			//Lastly remove the user
			users.remove(user.token());
		}
		return !users.containsKey(user.token());
	}
	
	/**
	 * Fetch a user object by token.
	 * 
	 * @param token The token for the user object to fetch.
	 * @return A user object representing the target user (if the user does indeed exist)
	 */
	public static User getUser(String token) {
		return getUserByToken(token);
	}
	
	/**
	 * Fetch a user object by token.
	 * 
	 * @param token The token for the user object to fetch.
	 * @return A user object representing the target user (if the user does exist on the system)
	 */
	public static User getUserByToken(String token) {
		return users.get(token);
	}
	
	/**
	 * Fetch a user object by username.
	 * 
	 * @param username The username for the user object to fetch.
	 * @return A user object representing the target user (if the user does exist on the system)
	 */
	public static User getUserByUsername(String username) {
		EntryObject e = new PredicateBuilder().getEntryObject();
		Predicate predicate = e.get("username").equal(username);
		for(User user: users.values(predicate)) {
			if(user.username.equals(username)){
				return user;
			}
		}
		return null;
	}
	
	
	/**
	 * Set a user's password. 
	 * 
	 * <strong>Note:</strong>
	 * User passwords are stored out as an HMAC-SHA1 hash with the username as the key.
	 * 
	 * @param user The user object representing the target user.
	 * @param password The target password being set.
	 */
	public static void setUserPassword(User user, String password) {
		if(getUserByToken(user.token()) != null) {
			//Store passwords as HMAC-SHA1 hashes
			String hashedPassword = io.jsync.utils.CryptoUtils.calculateHmacSHA1(password.trim(), user.username);
			setMeta(user, "password", hashedPassword);
		}
	}
	
	/**
	 * Validate the password provided versus what we have on file for the target user.
	 * 
	 * @param user The user object representing the target user
	 * @param password The password we need to validate against.
	 * @return True if the password given is indeed valid. (false otherwise)
	 */
	public static boolean validateUserPassword(User user, String password) {
		String hashedPassword = io.jsync.utils.CryptoUtils.calculateHmacSHA1(password.trim(), user.username);
		return hashedPassword.equals(getMeta(user, "password").value.toString());
	}
	
	/**
	 * Get metas by a key value pair.
	 * 
	 * @param key A string representing a key name pertaining to metadata.
	 * @param value A string representing a value pertaining to a target key/value pair.
	 * @return A list of meta objects matching the key/value pair (empty if none exist)
	 */
	public static Collection<Meta> getMeta(String key, String value) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("key").equal(key.trim()).and(e.get("value").equal(value));
        return userMeta.values(p);
	}
	
	/**
	 * Get a group of metas by key.
	 * 
	 * @param key A string representing a key name pertaining to a group of metadata.
	 * @return A list of meta objects that are indexed by the key (if the key does not exist then
	 * 			the list will be empty)
	 */
	public static Collection<Meta> getMeta(String key) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("key").equal(key.trim());
        return userMeta.values(p);
	}
	
	/**
	 * Fetch all the metadata for a user.
	 * 
	 * @param user The user object representing the target user.
	 * @return A list of metadata for the target user.
	 */
	public static Collection<Meta> getMeta(User user) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("userToken").equal(user.token());
        return userMeta.values(p);
	}
	
	/**
	 * Delete metadata for a user.
	 * 
	 * @param user The user object representing the target user.
	 * @param key A string representing a key name pertaining to a target key/value pair.
	 */
	public static void deleteUserMeta(User user, String key) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("userToken").equal(user.token()).and(e.get("key").equal(key));
        Collection<Meta> values = userMeta.values(p);
        for(Meta meta : values) {
        	userMeta.remove(meta.token());
        }
	}
	
	/**
	 * Get the metadata of a user by key. Any duplicate entries for the key are removed.
	 * 
	 * @param user The user object representing the target user.
	 * @param key A string representing a key name pertaining to a target key/value pair.
	 * @return A meta object representing the target key/value pair (if it does indeed exist)
	 */
	public static Meta getMeta(User user, String key) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("userToken").equal(user.token()).and(e.get("key").equal(key));
        Collection<Meta> values = userMeta.values(p);
        Iterator<Meta> iterator = values.iterator();
        Meta metaValue = null;
        if(iterator.hasNext()) {
        	metaValue = iterator.next();
        }
        while(iterator.hasNext()) {
        	userMeta.remove(iterator.next().token());
        }
        return metaValue;
	}
	
	/**
	 * Sets the metadata for a user.
	 * 
	 * @param user The user object representing the target user.
	 * @param key A string representing a key name pertaining to a target key/value pair.
	 * @param value The value pertaining to the target key/value pair.
	 */
	public static void setMeta(User user, String key, Object value) {
		Meta meta = new Meta();
		meta.key = key;
		meta.value = value;
		setMeta(user, meta);
	}
	
	/**
	 * Sets the metadata for a user.
	 * 
	 * @param user The user object representing the target user.
	 * @param meta The meta object representing the target key/value pair.
	 */
	public static void setMeta(User user, Meta meta) {
		Meta existingMeta = getMeta(user, meta.key);
		if(existingMeta != null) {
			existingMeta.value = meta.value;
			existingMeta.userToken = user.token();
			userMeta.set(existingMeta.token(), existingMeta);
		}else{
			meta.userToken = user.token();
			userMeta.set(meta.token(), meta);
		}
	}
	
	/**
	 * Check to see if the target user contains the metadata being sought out by the key.
	 * 
	 * @param user The user object representing the target user.
	 * @param key A string representing a key name pertaining to a target key/value pair.
	 * @return True if the user does indeed contain the metadata. (false otherwise)
	 */
	public static boolean containsUserMeta(User user, String key) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate p = e.get("userToken").equal(user.token()).and(e.get("key").equal(key));
        Collection<Meta> values = userMeta.values(p);
        return values.size() > 0;
	}
	
	/**
	 * Set the default metadata for a user if it does not already exist.
	 * 
	 * @param user The user object representing the target user.
	 */
	public static void setUserMetaDefaults(User user) {
		
		if(!containsUserMeta(user, "max_service_jobs")) {
			setMeta(user, new Meta("max_service_jobs", 25));
		}
		
		if(!containsUserMeta(user, "max_jobs")) {
			setMeta(user, new Meta("max_jobs", 250));
		}
		
		if(!containsUserMeta(user, "max_lite_jobs")) {
			setMeta(user, new Meta("max_lite_jobs", 2500));
		}
		
		if(!containsUserMeta(user, "max_lite_timers")) {
			setMeta(user, new Meta("max_lite_timers", 15));
		}
		
		if(!containsUserMeta(user, "max_service_timers")) {
			setMeta(user, new Meta("max_service_timers", 50));
		}
		
		if(!containsUserMeta(user, "max_timers")) {
			setMeta(user, new Meta("max_timers", 25));
		}
		
		if(!containsUserMeta(user, "max_lite_threads")) {
			setMeta(user, new Meta("max_lite_threads", 5));
		}
		
		if(!containsUserMeta(user, "max_service_threads")) {
			setMeta(user, new Meta("max_service_threads", 150));
		}
		
		if(!containsUserMeta(user, "max_threads")) {
			setMeta(user, new Meta("max_threads", 50));
		}
		
		if(!containsUserMeta(user, "max_service_browsers")) {
			setMeta(user, new Meta("max_service_browsers", 2));
		}
		
		if(!containsUserMeta(user, "max_browsers")) {
			setMeta(user, new Meta("max_browsers", 2));
		}
		
		if(!containsUserMeta(user, "max_lite_browsers")) {
			setMeta(user, new Meta("max_lite_browsers", 0));
		}
		
	}
	
	/**
	 * Check to see if the job available is stale
	 * 
	 * @param job The job item to test against
	 * @return True if the job is stale (otherwise false)
	 */
	public static boolean isJobStale(Job job) {
		return isJobStale(job, false);
	}

	
	/**
	 * Check to see if a given job is still responsive if its supposed to be in an executing state or if 
	 * the job can no longer be allocated to a job server.
	 * 
	 * @param job The job item being tested for a stale state
	 * @param forceCheck If set to true then a message will actually be sent to the job server to test if the job is stale.
	 * @return True if the job is indeed stale (otherwise false)
	 */
	public static boolean isJobStale(Job job, boolean forceCheck) {

        if(job == null) {
		    throw new NullPointerException();
        }

		ICountDownLatch globalJobFinishLatch = cluster.hazelcast().getCountDownLatch(job.token() +"_job_finish_latch");
		String status = job.status;

		//If the job is already completed then it's not a stale job
		if(status.equals("complete") || status.equals("halted") || status.equals("stopped") || status.equals("timeout")) {
			return false;
		}
		
		//If the job is supposed to be running but the jobServer assigned to it can no longer be found. Then the job must be stale.
		if((status.equals("running") || status.equals("queued") || status.equals("processing")) && jobsBeingExecuted.contains(job.token()) && jobsBeingExecutedNodes.containsKey(job.token()) && !registeredJobServers.containsKey(jobsBeingExecutedNodes.get(job.token()))) {
			jobsBeingExecuted.remove(job.token());
			jobsBeingExecutedNodes.remove(job.token());
			job.status = "complete";
			JsonObject error = new JsonObject();
			error.putString("message", "The job has went stale because the node handling it no longer exists.");
			error.putString("code", "Stale Job");
			job.results.putObject("error", error);
			job.results.putBoolean("success", false);
			jobs.set(job.token(), job);
			if(globalJobFinishLatch.trySetCount(1)) {
				globalJobFinishLatch.countDown();
			}
			return true;
		}else if((status.equals("running") || status.equals("queued") || status.equals("processing")) && !jobsBeingExecuted.contains(job.token())) { //This job is supposed to be running but doesn't exist within the jobsBeingExecuted list. Then the job is stale.
			job.status = "complete";
			JsonObject error = new JsonObject();
			error.putString("message", "The job has went stale");
			error.putString("code", "Stale Job");
			job.results.putObject("error", error);
			job.results.putBoolean("success", false);
			jobs.set(job.token(), job);
			if(globalJobFinishLatch.trySetCount(1)) {
				globalJobFinishLatch.countDown();
			}
			return true;
		}else if(forceCheck){
			final boolean[] failed = {false};
			CountDownLatch waitLatch = new CountDownLatch(1);
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.submit(() -> {
	    		cluster.eventBus().sendWithTimeout("job.server." + job.token() + ".printStreamBuffer", "", 5000, event -> {
    				if(event.failed()) {
    					job.status = "complete";
    		            JsonObject error = new JsonObject();
    		            error.putString("message", "The job has went stale");
    		            error.putString("code", "Stale Job");
    		            job.results.putObject("error", error);
    		            job.results.putBoolean("success", false);
    		            jobs.set(job.token(), job);
    		            if(globalJobFinishLatch.trySetCount(1)) {
    		            	globalJobFinishLatch.countDown();
    		            }
    					failed[0] = true;
    					waitLatch.countDown();
    					return;
					}
    				waitLatch.countDown();
    				failed[0] = false;
    		    });
	    	});
			executor.shutdown();
			try {
				waitLatch.await(6000, TimeUnit.MILLISECONDS);
			}catch(InterruptedException e) {
				e.printStackTrace();
				job.status = "complete";
	            JsonObject error = new JsonObject();
	            error.putString("message", "The job has went stale: " + e.getMessage());
	            error.putString("code", "Stale Job");
	            job.results.putObject("error", error);
	            job.results.putBoolean("success", false);
	            jobs.set(job.token(), job);
	            if(globalJobFinishLatch.trySetCount(1)) {
	            	globalJobFinishLatch.countDown();
	            }
				return true;
			}
			return failed[0];
		}
		return false;
	}
	
	/**
	 * Get a job belonging to a user
	 * 
	 * @param user The user object representing the target user.
	 * @param jobToken The token for the target job to be fetched.
	 * @return A job object representing the target job being sought out (or null if the job couldn't be found)
	 */
	public static Job getUserJob(User user, String jobToken) {
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token()).and(e.get("token").equal(jobToken));
		for(Job job: UserData.jobs.values(predicate)) {
			if(job.token().equals(jobToken)){
				return job;
			}
		}
		return null;
	}
	
	/**
	 * Fetch all the jobs assigned to a user
	 * 
	 * @param user The user object representing the target user.
	 * @return A list of Jobs representing the target jobs pertaining to the target user.
	 */
	public static Collection<Job> getUserJobs(User user){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token());
		return UserData.jobs.values(predicate);
	}
	
	/**
	 * Fetch a specific set of jobs belonging to a user based on the page number, with 10 results per page. 
	 * 
	 * = Numbering starts at zero for the first page.
	 * 
	 * @param user The user whose jobs are being fetched.
	 * @param pageNumber The page we wish to fetch (numbering begins at zero)
	 * @return a list of Job objects representing the target jobs being fetched.
	 */
	public static Collection<Job> getUserJobs(User user, int pageNumber){
		return UserData.getUserJobs(user, pageNumber, 10);
	}
	
	/**
	 * Fetch a specific set of jobs belonging to a user based on the page number and desired count. 
	 * 
	 * = Numbering starts at zero for the first page.
	 * 
	 * @param user The user whose jobs are being fetched.
	 * @param pageNumber The page we wish to fetch (numbering begins at zero)
	 * @param resultsPerPage The amount of results the page query should fetch for us.
	 * @return a list of Job objects representing the target jobs being fetched.
	 */
	public static Collection<Job> getUserJobs(User user, int pageNumber, int resultsPerPage){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate userJobsPredicate = e.get("userToken").equal(user.token());
        if(pageNumber < 0) {
        	pageNumber = 0;
        }
        if(resultsPerPage < 0) {
        	resultsPerPage = 10;
        }
        if(resultsPerPage > 100) {
        	resultsPerPage = 100;
        }
        PagingPredicate pagingPredicate = new PagingPredicate(userJobsPredicate, new JobComparator(), resultsPerPage);
        Collection<Job> values = UserData.jobs.values(pagingPredicate);
        if(resultsPerPage > pagingPredicate.getPage()) {
	        while(pageNumber > pagingPredicate.getPage()) {
	        	pagingPredicate.nextPage();
	        }
	        values = UserData.jobs.values(pagingPredicate);
        }
        return values;
	}
	
	/**
	 * Get a set of user jobs that are currently running.
	 * 
	 * @param user The user object associated with the target jobs.
	 * @return A list of Jobs pertaining to the target user's non service and non lite jobs.
	 */
	public static Collection<Job> getUserRunningJobs(User user){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token())
    			.and(e.get("service").equal(false))
    			.and(e.get("lite").equal(false))
    			.and(e.get("status").equal("running"));
        
		return UserData.jobs.values(predicate);
	}
	
	/**
	 * Get a set of user jobs that are currently running.
	 * 
	 * @param user The user object associated with the target jobs.
	 * @return A list of Jobs pertaining to the target user's non service lite jobs.
	 */
	public static Collection<Job> getUserRunningLiteJobs(User user){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token())
    			.and(e.get("service").equal(false))
    			.and(e.get("lite").equal(true))
    			.and(e.get("status").equal("running"));
        
		return UserData.jobs.values(predicate);
	}
	
	/**
	 * Get a set of user jobs that are currently running.
	 * 
	 * @param user The user object associated with the target jobs.
	 * @return A list of Jobs pertaining to the target user's service jobs.
	 */
	public static Collection<Job> getUserRunningServiceJobs(User user){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token())
    			.and(e.get("service").equal(true))
    			.and(e.get("lite").equal(false))
    			.and(e.get("status").equal("running"));
        
		return UserData.jobs.values(predicate);
	}
	
	/**
	 * Get a user job that is running by the service name.
	 * 
	 * @param user The user object associated with the target jobs.
	 * @param serviceName The name of the target job service being searched for. ie) Some "string-name-here"
	 * @return The job object associated with the target job service.
	 */
	public static Job getUserServiceJob(User user, String serviceName){
		EntryObject e = new PredicateBuilder().getEntryObject();
        Predicate predicate = e.get("userToken").equal(user.token())
    			.and(e.get("service").equal(true))
    			.and(e.get("lite").equal(false))
    			.and(e.get("status").equal("running"))
    			.and(e.get("serviceName").equal(serviceName));
        
        Collection<Job> values = UserData.jobs.values(predicate);
        if(values.iterator().hasNext()) {
        	return values.iterator().next();
        }
        return null;
	}
	
	/**
	 * Publish a job event.
	 * 
	 * @param job An actual job object representing the target job.
	 * @param event A string representing the event we are publishing on the event bus.
	 */
	public static void publishJobEvent(Job job, String event) {
		String jobEventIdentifier = "job.server." + job.token() + ".events";
		EventBus eventBus = cluster.eventBus();
		eventBus.publish(jobEventIdentifier, event.trim());
		//Publish an all event
		User user = UserData.getUser(job.userToken);
		if(user != null) {
			JsonObject allMessage = new JsonObject();
			allMessage.putString("job", job.token());
			allMessage.putString("event", event);
			cluster.eventBus().publish("messageBus_internal_" + user.token() + "_sdk.private." + user.key + ".sdk.job.all.events", allMessage);
		}
	}
	
	/**
	 * Update a job's status
	 * 
	 * @param job The job object pertaining to the target job.
	 * @param status A string pertaining to the target status we wish to update the job to.
	 */
	public static void updateJobStatus(Job job, String status) {
		status = status.trim().toLowerCase();
		cluster.logger().info("Updating Job status for the job " + job.token() + ": " + status);
		job.status = status;
		job.updated = new Date();
		jobs.set(job.token(), job);
		publishJobEvent(job, status);
	}
	
}
