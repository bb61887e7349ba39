/*
 * Keeps the local stores in step with the server through a fixed list of jobs that run one after
 * another on a single background thread. Callers mark functions stale with setInvalid, which moves
 * the matching jobs to QUEUEING and wakes the thread; check wakes it again only while work is
 * pending, and stopSyncDataThread ends it. Each pass runs the QUEUEING jobs in list order. Each
 * job fetches server data, mostly page by page, writes it to the stores and reports through its
 * JobCallback, which forwards results to the SyncCallback given to init. A failed job clears the
 * shared isCompleted flag, which ends the pass, leaves that job QUEUEING and makes the thread
 * retry after a delay.
 */
package tw.com.valnevel.apps.ewhere.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.findmycarmanager.FindMyCarManager;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.contentprovider.eleadrive.EleaDriveStore;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.EWhereWebAPI;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;

/**
 * The jobs call syncMe, syncContacts, syncGroups and syncUserIds, which are inherited from
 * SyncDataBase.
 */
public class SyncManager extends SyncDataBase {

	/**
	 * Page sizes sent with each paged sync request. A job keeps requesting pages until one comes
	 * back empty, so with 300 places it asks for pages 1 to 4 and gets 128, 128, 44 and then none.
	 */
	public static final int SYNC_PLACE_LIMIT = 128;
	public static final int SYNC_SENT_SYNC_LIMIT = 128;
	public static final int SYNC_RECEIVED_SYNC_LIMIT = 128;
	public static final int SYNC_SEQUENCE_LIMIT = 128;
	public static final int SYNC_USERTAG_LIMIT = 128;  

	private EWhereService mEWhereService;
	/**
	 * The thread object is also the monitor on which the thread waits and which other methods
	 * notify to wake it; isInvalid is changed only while holding it.
	 */
	private SyncDataThread mSyncThread = new SyncDataThread();
	private SyncCallback mSyncCallback;
	private EZLog sLog = EZLog.newInstance(true);

	/**
	 * True while some job is waiting to run. setInvalid sets it, cancel clears it, and the thread
	 * clears it only after a pass in which no job failed and none is left QUEUEING.
	 */
	private boolean isInvalid = false;
	private boolean isRunSyncThread = true;
	/**
	 * Shared by all jobs of a pass: reset to true before each pass and set false by any job's
	 * failure through setCompletedFalse. Once it is false, syncData runs no further jobs and
	 * idle() sends the failed job back to QUEUEING.
	 */
	private boolean isCompleted = true;

	/**
	 * Jobs in the order they run; CopyOnWriteArrayList lets setInvalid walk the list from other
	 * threads while the sync thread iterates it.
	 */
	private CopyOnWriteArrayList<Job<EWhereService>> mJobList = new CopyOnWriteArrayList<Job<EWhereService>>();
	/**
	 * Pause after a failed pass before the retry pass: 5 * 1000 = 5000 ms.
	 */
	private static long RETYR_DELAY_TIME = 5 * 1000;

	/**
	 * One value per job; setInvalid(ArrayList) picks jobs by these, and each job's Function is
	 * fixed by its constructor.
	 */
	public enum Function {
		ME, CONTACTS, GROUP, TOGO, SYNC_MYCAR, OPERATION_MYCAR, SEQUENCE, TAG, PLACE, RECEIVED, SENT
	}

	/**
	 * A job's life cycle is INIT, then QUEUEING, then RUNNING, then IDLE. It goes back to QUEUEING
	 * through queueing(), or when its run fails.
	 */
	protected enum Status {
		INIT //
		, IDLE //
		, QUEUEING //
		, RUNNING //
	}

	/**
	 * Outcome hooks a job calls from execute. In initSyncQueue every job's onSyncFailed clears
	 * isCompleted, while onSyncCompleted forwards to SyncCallback for all jobs but ME, CONTACTS
	 * and GROUP, whose handlers are empty.
	 */
	protected interface JobCallback<T> {
		void onSyncCanceled();

		void onSyncCompleted(T param);

		void onSyncFailed();
	}

	/**
	 * Base of every sync job, holding its status, cancel flag and callback; each execute shown
	 * calls running() before its work and idle() before returning.
	 */
	protected abstract class Job<O> {

		private Function mFunction = null;

		private Status mStatus = Status.INIT;
		/**
		 * Records a queueing() that arrived while the job was RUNNING; idle() turns it into
		 * QUEUEING and clears it.
		 */
		private volatile boolean isQueuedWhileRunning = false;
		/**
		 * Checked by the paged jobs before each page; when true they stop and report
		 * onSyncCanceled instead of onSyncCompleted.
		 */
		private boolean isCancel = false;

		protected JobCallback mJobCallback = null;

		Job(Function function) {
			this.mFunction = function;
		}

		public Function getFunction() {
			return mFunction;
		}

		public void setJobCallback(JobCallback callback) {
			this.mJobCallback = callback;
		}

		/**
		 * Only an INIT or IDLE job can be queued. A job that is already QUEUEING keeps its status;
		 * a RUNNING job is queued again when it finishes, since it may have read the data before
		 * the change that queued it.
		 */
		public synchronized void queueing() {

			if (mStatus == Status.IDLE || mStatus == Status.INIT) {
				setStatus(Status.QUEUEING);
			} else if (mStatus == Status.RUNNING) {
				isQueuedWhileRunning = true;
			}

			sLog.d("queueing() job[" + mFunction + "]," + "mStatus[" + mStatus + "]");
		}

		public void running() {

			setStatus(Status.RUNNING);
			sLog.d("running() job[" + mFunction + "]," + "mStatus[" + mStatus + "]");
		}

		/**
		 * Picks the status after a run: QUEUEING if queueing() came in meanwhile or isCompleted is
		 * false, IDLE otherwise. Since syncData stops at the first failure, a false isCompleted
		 * here comes from this job's own run, e.g. a fetch that returned no response, so the job
		 * waits for the retry pass.
		 */
		public synchronized void idle() {

			setStatus(isQueuedWhileRunning || !isCompleted ? Status.QUEUEING : Status.IDLE);
			isQueuedWhileRunning = false;
			sLog.d("idle() job[" + mFunction + "]," + "mStatus[" + mStatus + "]");

		}

		private void setStatus(Status status) {

			this.mStatus = status;
		}

		public Status getStatus() {

			return mStatus;
		}

		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}

		public boolean isCancel() {
			return isCancel;
		}

		/**
		 * Does the job's work synchronously on the calling thread, which is SyncDataThread through
		 * syncData.
		 */
		public abstract void execute(O obj);
	}

	@SuppressWarnings("rawtypes")
	protected abstract class SyncBase extends Job<EWhereService> {

		SyncBase(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

		}

	}

	protected class JobResult<V> {

		private V value;

		public void setValue(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}


	}

	/**
	 * Unread summary from SyncReceivedJob. When no new unread share is seen, count stays 0 and
	 * newestUnreadPlaceCid stays -1, and the job then sends null instead of this object.
	 */
	class CompletedReceivedResult {
		long newestUnreadPlaceCid = -1;
		long count = 0;
	}

	/**
	 * The service and callback are stored before the thread starts, because SyncDataThread reads
	 * mEWhereService at the top of its loop; the thread then waits until setInvalid marks work.
	 * Thread.start throws if init is called a second time.
	 */
	public void init(EWhereService service, SyncCallback callback) {

		this.mSyncCallback = callback;
		this.mEWhereService = service;

		initSyncQueue(callback);

		mSyncThread.start();
	}

	/**
	 * Builds the fixed run order ME, TOGO, SYNC_MYCAR, OPERATION_MYCAR, CONTACTS, GROUP, SEQUENCE,
	 * TAG, PLACE, RECEIVED, SENT. Because a failure ends the pass, a failing ME job keeps every
	 * later job from running until the retry pass.
	 */
	private void initSyncQueue(final SyncCallback callback) {

		SyncMeJob syncMeJob = new SyncMeJob(Function.ME);
		syncMeJob.setJobCallback(new JobCallback<JSONObject>() {
			@Override
			public void onSyncCompleted(JSONObject param) {

			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {

			}
		});

		mJobList.add(syncMeJob);

		SyncTogoJob syncTogoJob = new SyncTogoJob(Function.TOGO);
		syncTogoJob.setJobCallback(new JobCallback<JSONObject>() {

			@Override
			public void onSyncCompleted(JSONObject togo) {

				callback.onCompletedTogo(togo);
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {

			}
		});

		mJobList.add(syncTogoJob);

		SyncMyCarJob syncMyCarJob = new SyncMyCarJob(Function.SYNC_MYCAR);
		syncMyCarJob.setJobCallback(new JobCallback<Long>() {
			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}

			@Override
			public void onSyncCompleted(Long serial) {
				callback.onCompleteMyCarSyn(serial);
			}
		});
		
		mJobList.add(syncMyCarJob);
		
		OperationMyCarJob operationMyCarJob = new OperationMyCarJob(Function.OPERATION_MYCAR);
		operationMyCarJob.setJobCallback(new JobCallback<Void>() {
			@Override
			public void onSyncCompleted(Void param) {
				callback.onCompleteOperationMyCarJob();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {

			}
		});
		mJobList.add(operationMyCarJob);

		SyncContactsJob syncContactsJob = new SyncContactsJob(Function.CONTACTS);
		syncContactsJob.setJobCallback(new JobCallback<JSONObject>() {

			@Override
			public void onSyncCompleted(JSONObject param) {
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncContactsJob);

		SyncGroupJob syncGroupJob = new SyncGroupJob(Function.GROUP);
		syncGroupJob.setJobCallback(new JobCallback<Void>() {

			@Override
			public void onSyncCompleted(Void param) {
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncGroupJob);

		SyncSequenceJob syncSequenceJob = new SyncSequenceJob(Function.SEQUENCE);
		syncSequenceJob.setJobCallback(new JobCallback<Void>() {

			@Override
			public void onSyncCompleted(Void param) {

				callback.onCompleteSequenceSync();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncSequenceJob);
		
		SyncTagJob syncTagJob = new SyncTagJob(Function.TAG);
		syncTagJob.setJobCallback(new JobCallback<Void>() {
			@Override
			public void onSyncCompleted(Void param) {
				callback.onCompletedTags();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}
			
			@Override
			public void onSyncCanceled() {
			}
		});
		mJobList.add(syncTagJob);
		
		SyncPlaceJob syncPlaceJob = new SyncPlaceJob(Function.PLACE);
		syncPlaceJob.setJobCallback(new JobCallback<Void>() {

			@Override
			public void onSyncCompleted(Void param) {
				callback.onCompletedPlaces();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncPlaceJob);

		SyncReceivedJob syncReceivedJob = new SyncReceivedJob(Function.RECEIVED);
		syncReceivedJob.setJobCallback(new JobCallback<CompletedReceivedResult>() {

			@Override
			public void onSyncCompleted(CompletedReceivedResult result) {
				
				sLog.d("result >>>" + result);
				// The job passes null when no new unread share was found, so the detailed overload
				// runs only with a count above zero, while the plain onCompletedReceived() follows
				// on every completion.
				if (result != null) {
					callback.onCompletedReceived(result.newestUnreadPlaceCid, result.count);
				}
				callback.onCompletedReceived();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncReceivedJob);

		SyncSentJob syncSentJob = new SyncSentJob(Function.SENT);
		syncSentJob.setJobCallback(new JobCallback<Void>() {

			@Override
			public void onSyncCompleted(Void param) {
				callback.onCompletedShares();
			}

			@Override
			public void onSyncFailed() {
				setCompletedFalse();
			}

			@Override
			public void onSyncCanceled() {
			}
		});

		mJobList.add(syncSentJob);
	}

	/**
	 * One pass: runs each QUEUEING job in list order and skips INIT, IDLE and RUNNING ones.
	 * isCompleted is checked before each job, so after the first failure the remaining jobs keep
	 * their status and run in a later pass.
	 */
	private void syncData(EWhereService service, SyncCallback callback) {

		for (Job<EWhereService> job : mJobList) {
			if (!this.isCompleted) {
				sLog.d(job.getClass().getSimpleName() + " : " + isCompleted);
				break;
			} else {
				if (job.getStatus() == Status.QUEUEING) {
					job.execute(service);
				} else {
					sLog.d("job [" + job.getFunction() + "]" + " state not execute, " + "Status[" + job.getStatus() + "]");
				}
			}
		}
	}

	/**
	 * Clears isInvalid under the thread's monitor, so the thread waits at its next check instead
	 * of starting a pass. Job statuses and isCancel flags are left as they are, and a pass already
	 * running is not stopped.
	 */
	public void cancel() {

		sLog.d("cancel");
		synchronized (mSyncThread) {
			isInvalid = false;
		}
	}

	/**
	 * The list names all eleven Function values, so every job in mJobList is queued and the thread
	 * woken.
	 */
	public void setInvalid() {

		ArrayList<Function> functions = new ArrayList<Function>();
		functions.add(Function.ME);
		functions.add(Function.TOGO);
		functions.add(Function.CONTACTS);
		functions.add(Function.GROUP);
		functions.add(Function.SEQUENCE);
		functions.add(Function.TAG);
		functions.add(Function.PLACE);
		functions.add(Function.RECEIVED);
		functions.add(Function.SENT);
		functions.add(Function.SYNC_MYCAR);
		functions.add(Function.OPERATION_MYCAR);

		setInvalid(functions);

	}

	/**
	 * Queues only the jobs whose Function is in the list, then sets isInvalid and notifies the
	 * thread. Functions with no job, and duplicates, have no effect; a null list throws before
	 * anything changes. A RUNNING job is not restarted but is requeued when it finishes, through
	 * queueing().
	 */
	public void setInvalid(ArrayList<Function> functions) {

		if (functions == null) {
			throw new NullPointerException();
		}

		for (Job<EWhereService> j : mJobList) {

			if (functions.contains(j.getFunction())) {
				j.queueing();
			}
		}

		sLog.d("setInvalid");
		synchronized (mSyncThread) {
			isInvalid = true;
			mSyncThread.notifyAll();
		}
	}

	/**
	 * Queues nothing; it only lets a pending pass start, for instance one the thread put off
	 * because isBackground() was true.
	 */
	public void check() {

		sLog.d("check");
		synchronized (mSyncThread) {
			if (isInvalid) {
				mSyncThread.notifyAll();
			}
		}
	}

	/**
	 * The flag makes the thread break after its wait, notifyAll wakes it if it is waiting, and
	 * interrupt cuts short a retry sleep. A pass already under way in syncData is not cut short,
	 * since the flag is read only at loop points.
	 */
	public void stopSyncDataThread() {

		this.isRunSyncThread = false;

		synchronized (mSyncThread) {
			mSyncThread.notifyAll();
		}

		mSyncThread.interrupt();
	}

	/**
	 * Called from job callbacks on failure; it ends the current pass in syncData and turns the
	 * end-of-pass check into a retry.
	 */
	private void setCompletedFalse() {

		synchronized (mSyncThread) {
			isCompleted = false;
			return;
		}
	}

	class SyncDataThread extends Thread {

		public void run() {

			while (isRunSyncThread) {

				sLog.d("isInvalid", isInvalid, "isBackground", mEWhereService.isBackground());
				synchronized (this) {
					// Waits when nothing is pending or the service is in the background. The wait
					// is not repeated after waking, so any notify or interrupt leads to a pass
					// unless the loop flag was cleared.
					if (!isInvalid || mEWhereService.isBackground()) {
						sLog.d("wait");
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sLog.d("wakeup");
					}
					if (!isRunSyncThread) {
						break;
					}
				}

				sLog.d("run");

				// Reset before each pass so that only failures in this pass count.
				isCompleted = true;
				syncData(mEWhereService, mSyncCallback);

				boolean isRetry = false;
				synchronized (this) {
					sLog.d("isCompleted", isCompleted);
					// isInvalid is cleared only after a clean pass, unless a setInvalid made during
					// that pass left jobs QUEUEING; those run in the next pass.
					if (isCompleted) {
						isInvalid = false;
						for (Job<EWhereService> job : mJobList) {
							if (job.getStatus() == Status.QUEUEING) {
								isInvalid = true;
							}
						}
					} else {
						isRetry = true;
					}
				}

				// A failed job has already gone back to QUEUEING. The retry pass runs only the jobs
				// still QUEUEING.
				if (isRetry) {
					try {
						// isInvalid is still true here, so after the 5000 ms sleep the loop goes
						// straight into the next pass unless the service is in the background.
						Thread.sleep(SyncManager.RETYR_DELAY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the current user through syncMe into the drive store; a null user is reported as a
	 * failure, any other user as completion.
	 */
	protected class SyncMeJob extends SyncBase {

		SyncMeJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			EleaDriveStore eleaDriveStore = service.getDBStoreManager().getEleaDriveStore();
			JSONObject user = SyncManager.this.syncMe(service.getWebAPIManager().getEleaDriveWebAPI(), eleaDriveStore, null);

			if (user != null) {
				if(mJobCallback != null) {
					mJobCallback.onSyncCompleted(user);
				}
			} else {
				if(mJobCallback != null) {
				mJobCallback.onSyncFailed();
				}
			}

			idle();
		}
	}

	/**
	 * Delegates to syncContacts, whose failure hook reports onSyncFailed. onSyncCompleted(null) is
	 * called afterwards whatever syncContacts reported, and idle() requeues the job if isCompleted
	 * was cleared.
	 */
	protected class SyncContactsJob extends SyncBase {

		SyncContactsJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			SyncManager.this.syncContacts(//
					service.getWebAPIManager().getEleaDriveWebAPI(), //
					service.getDBStoreManager().getEleaDriveStore(), //
					new SyncCallbackBase() {

						@Override
						public void onDataSyncFailed() {
							if (mJobCallback != null) {
								mJobCallback.onSyncFailed();
							}
						}
					});

			if (mJobCallback != null) {
				mJobCallback.onSyncCompleted(null);
			}

			idle();
		}
	}

	/**
	 * Same pattern as SyncContactsJob, applied to syncGroups.
	 */
	protected class SyncGroupJob extends SyncBase {

		SyncGroupJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			SyncManager.this.syncGroups(//
					service.getWebAPIManager().getEleaDriveWebAPI(), //
					service.getDBStoreManager().getEleaDriveStore(),
					new SyncCallbackBase() {

						@Override
						public void onDataSyncFailed() {
							if (mJobCallback != null) {
								mJobCallback.onSyncFailed();
							}
						}
					});

			if (mJobCallback != null) {
				mJobCallback.onSyncCompleted(null);
			}

			idle();
		}
	}

	protected class SyncSequenceJob extends SyncBase {

		SyncSequenceJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			sLog.d("into Test sync sequences start");
			running();

			EWhereStoreInterface eWhereStore = service.getDBStoreManager().getEWhereStore();
			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();

			// Asks only for changes since the newest stored update time, starting at page 1; each
			// loop turn fetches the next 128 tags.
			long lastUpdated = eWhereStore.getSequenceLastUpdated();
			int page = 1;
			sLog.d("into Test sync sequences userSid [" + service.getCurrentUserSid() + "]");
			sLog.d("into Test sync sequences lastUpdated  [" + lastUpdated + "]");
			while (true) {
				if (isCancel()) {
					break;
				}

				Response response = eWhereWebAPI.place23().sequenceSync(null, lastUpdated, page, SYNC_SEQUENCE_LIMIT);
				sLog.d("into Test sync sequences response  [" + response + "]");
				JSONObject json = null;

				// A null response means the request failed: the job reports onSyncFailed and stops
				// paging. A body that is not JSON ends paging with no failure reported.
				if (response != null) {
					json = response.getBody2JSONObject();
				} else {
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
					break;
				}

				if (json == null) {
					break;
				}
				sLog.d("into Test sync sequences json = [" + json + "]");
				try {
					JSONArray tagsJsonArray = json.optJSONArray("tags");
					// A missing or empty tags array marks the end of the data.
					if (tagsJsonArray == null || tagsJsonArray.length() == 0) {
						break;
					}
					for (int i = 0; i < tagsJsonArray.length(); i++) {
						JSONObject tagJson = tagsJsonArray.getJSONObject(i);
						// A tag with a places array stores one sequence row per place under the
						// tag id. A tag without that key stores its own sequence with place id 0.
						// An empty places array writes nothing.
						if (tagJson.has("places")) {
							JSONArray placesJsonArray = tagJson.getJSONArray("places");
							if (placesJsonArray.length() > 0) {
								long tid = tagJson.getLong("id");
								for (int x = 0; x < placesJsonArray.length(); x++) {
									JSONObject inTagPlace = placesJsonArray.getJSONObject(x);
									eWhereStore.createOrUpdateSequence(tid, inTagPlace.getLong("id"), inTagPlace.getLong("sequence"), inTagPlace
											.getLong("updated_at"));
								}
							}
						} else {
							eWhereStore.createOrUpdateSequence(tagJson.getLong("id"), 0, tagJson.getLong("sequence"), tagJson.getLong("updated_at"));
						}
					}
				} catch (Exception e) {
					// A malformed entry aborts only the rest of this page; the page counter still
					// advances, so the next page is fetched.
					e.printStackTrace();
				}

				++page;
			}

			// The outcome depends on isCancel alone, so a loop ended by a null response also
			// reaches onSyncCompleted after its onSyncFailed; idle() still requeues the job
			// because isCompleted was cleared.
			if (isCancel()) {
				if (mJobCallback != null) {
					mJobCallback.onSyncCanceled();
				}
			} else if (mJobCallback != null) {
				mJobCallback.onSyncCompleted(null);
			}
			idle();

		}
	}

	/**
	 * Pulls tag changes since getTagsLastUpdated page by page, deleting tags flagged is_remove and
	 * upserting the rest in converted form.
	 */
	protected class SyncTagJob extends SyncBase {

		SyncTagJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();
			EWhereStoreInterface eWhereStore = service.getDBStoreManager().getEWhereStore();
			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();
			
			long lastUpdated = eWhereStore.getTagsLastUpdated();
			int page = 1;
			while (true) {

				if (isCancel()) {
					break;
				}
			
				Response response = eWhereWebAPI.place22().tagSync(lastUpdated, page, SYNC_USERTAG_LIMIT);
				sLog.d("into Test syncTag response  [" + response + "]");
				JSONObject json = null;
							
				if (response != null) {
					json = response.getBody2JSONObject();
				} else {
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
					break;
				}

				if (json == null) {
					break;
				}

				try {

					JSONArray jsonArrayPlaceUsertag = json.optJSONArray("tags");
					if (jsonArrayPlaceUsertag == null || jsonArrayPlaceUsertag.length() == 0) {
						break;
					}

					for (int i = 0; i < jsonArrayPlaceUsertag.length(); i++) {
						JSONObject jsonObjectUsertag = jsonArrayPlaceUsertag.getJSONObject(i);
						
						long sid = jsonObjectUsertag.getLong("id");
						// is_remove defaults to false, so an entry without the flag is upserted.
						boolean isRemove = jsonObjectUsertag.optBoolean("is_remove", false);
						if (isRemove) {
							eWhereStore.deleteTagBySids(new long[] { sid });
						} else {
							// The store keeps no is_global, so a global tag is stored under its shown name.
							eWhereStore.createOrUpdateTag(service.convertPlaceTag(jsonObjectUsertag));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				++page;
			}
			if (isCancel()) {
				if (mJobCallback != null) {
					mJobCallback.onSyncCanceled();
				}
			} else if (mJobCallback != null) {
				mJobCallback.onSyncCompleted(null);
			}
			idle();
		}
	}
	
	protected class SyncPlaceJob extends SyncBase {

		SyncPlaceJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			EWhereStoreInterface eWhereStore = service.getDBStoreManager().getEWhereStore();
			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();

			long lastUpdated = eWhereStore.getPlaceLastUpdated();
			int page = 1;
			while (true) {
				if (isCancel()) {
					break;
				}

				Response response = eWhereWebAPI.place22().sync(lastUpdated, page, SYNC_PLACE_LIMIT);
				JSONObject json = null;

				if (response != null) {
					json = response.getBody2JSONObject();
				} else {
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
					break;
				}

				if (json == null) {
					break;
				}

				try {

					JSONArray jsonArrayPlace = json.optJSONArray("places");
					sLog.d("into Test syncPlace response  [" + jsonArrayPlace + "]");
					if (jsonArrayPlace == null || jsonArrayPlace.length() == 0) {
						break;
					}

					for (int i = 0; i < jsonArrayPlace.length(); i++) {
						// Works on a copy made through toString, so the id and sid rewrite below
						// leaves jsonArrayPlace unchanged for placeApplyTagSids at the end of the
						// page.
						JSONObject jsonObjectPlace = new JSONObject(jsonArrayPlace.getJSONObject(i).toString());

						long sid = jsonObjectPlace.getLong("id");
						boolean isRemove = jsonObjectPlace.optBoolean("is_remove", false);
						if (isRemove) {
							eWhereStore.deletePlaceBySid(sid);
						} else {
							// The server id is stored as sid and id is set to 0 in what
							// createOrUpdatePlace receives; e.g. a place with id 42 is written
							// with id 0 and sid 42.
							jsonObjectPlace.put("id", 0);
							jsonObjectPlace.put("sid", sid);

							// After the upsert, the place's tags array goes to the sequence
							// manager with its sid. getJSONArray throws when tags is missing, and
							// the catch then skips the rest of the page, placeApplyTagSids
							// included.
							eWhereStore.createOrUpdatePlace(jsonObjectPlace);
							
							//check deleted tag of place
							service.getSequenceManager().compareAndDeleteTagsSequenceNotExist(sid, jsonObjectPlace.getJSONArray("tags"));
						}
					}
					// Runs once per page on the unmodified server array, after every place of the
					// page is written.
					eWhereStore.placeApplyTagSids(jsonArrayPlace);
				} catch (Exception e) {
					e.printStackTrace();
				}
				++page;
			}
			if (isCancel()) {
				if (mJobCallback != null) {
					mJobCallback.onSyncCanceled();
				}
			} else if (mJobCallback != null) {
				mJobCallback.onSyncCompleted(null);
			}
			idle();
		}

	}

	protected class SyncReceivedJob extends SyncBase {

		SyncReceivedJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			EWhereStoreInterface eWhereStore = service.getDBStoreManager().getEWhereStore();
			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();
			EleaDriveStore eleaDriveStore = service.getDBStoreManager().getEleaDriveStore();

			// Sender ids not yet in the drive store, deduplicated in first-seen order and fetched
			// in one syncUserIds call after paging.
			LinkedHashSet<String> userKeys = new LinkedHashSet<String>();
			long lastUpdated = eWhereStore.getReceivedLastUpdated();
			int page = 1;
			boolean isCanceled = false;

			CompletedReceivedResult completedReceivedResult = new CompletedReceivedResult();

			while (true) {
				if (isCancel()) {
					isCanceled = true;
					break;
				}
				Response response = eWhereWebAPI.placeShare22().receivedSync(lastUpdated, page, SYNC_RECEIVED_SYNC_LIMIT);
				JSONObject json = null;

				if (response != null) {
					json = response.getBody2JSONObject();

				} else {
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
					break;
				}

				if (json == null) {
					break;
				}

				try {

					JSONArray placeShares = json.optJSONArray("shares");
					if (placeShares == null || placeShares.length() == 0) {
						break;
					}

					for (int i = 0; i < placeShares.length(); i++) {
						JSONObject placeShare = placeShares.getJSONObject(i);

						long sid = placeShare.getLong("id");

						long remoteUpdateAt = placeShare.getLong("updated_at");
						boolean isRemove = placeShare.optBoolean("is_remove", false);
						if (isRemove)
							eWhereStore.deleteReceivedBySid(sid);
						else {

							placeShare.put("id", 0);
							placeShare.put("sid", sid);

							int cid = eWhereStore.createOrUpdateReceived(placeShare);
							boolean isRead = placeShare.optBoolean("is_read", true);
							// A share counts as new unread only if is_read is false and its
							// updated_at is later than the stored lastUpdated; is_read defaults to
							// true. The cid kept is the last such share in server order, e.g.
							// unread shares with cids 7 then 9 give count 2 and cid 9.
							if (!isRead && remoteUpdateAt > lastUpdated) {

								completedReceivedResult.count = completedReceivedResult.count + 1;
								completedReceivedResult.newestUnreadPlaceCid = cid;

							}

							JSONObject sender = placeShare.optJSONObject("sender_user");
							long userID = sender.optLong("id");
							// optLong yields 0 for a missing id, and such senders are skipped.
							if (userID > 0) {
								if (!eleaDriveStore.hasUserBySid(userID)) {
									userKeys.add(String.valueOf(userID));
								}
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				++page;
			}

			// syncUserIds runs whenever the loop was not canceled, also after a null response
			// ended it.
			if (isCanceled) {
				if (mJobCallback != null)
					mJobCallback.onSyncCanceled();
			} else {

				syncUserIds(service.getWebAPIManager().getEleaDriveWebAPI(), eleaDriveStore, userKeys, null);
				if (mJobCallback != null)
					if (completedReceivedResult.count != 0)
						mJobCallback.onSyncCompleted(completedReceivedResult);
					else
						mJobCallback.onSyncCompleted(null);
			}

			idle();
		}

		/**
		 * Reads the newest unread received row, asking the store for one row; returns null when
		 * there is none or it cannot be read.
		 */
		JSONObject getReceivedJSON(EWhereService service) {
			JSONObject oldJSON = null;

			JSONArray placeUnRead = service.getDBStoreManager().getEWhereStore().getReceivedsUnreadNewest(1);
			if (placeUnRead.length() > 0) {
				try {
					oldJSON = placeUnRead.getJSONObject(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return oldJSON;
		}

		/**
		 * Returns newJSON only when oldJSON is null or the two ids differ, and null otherwise.
		 * E.g. old id 5 and new id 7 give the new object, while both 5 give null. Missing ids read
		 * as 0, so two objects without an id count as equal.
		 */
		private JSONObject compareReceivedPlace(JSONObject oldJSON, JSONObject newJSON) {

			if (oldJSON == null && newJSON == null) {
				newJSON = null;
			} else if (oldJSON == null && newJSON != null) {
				newJSON = newJSON;
			} else if (oldJSON != null && newJSON == null) {
				newJSON = null;
			} else {
				long oldID = oldJSON.optLong("id");
				long newID = newJSON.optLong("id");
				if (oldID == newID) {
					newJSON = null;
				} else {
					newJSON = newJSON;
				}
			}
			return newJSON;
		}
	}

	/**
	 * Works like SyncReceivedJob for shares this user sent: stores them by sid and gathers unknown
	 * receiver ids for syncUserIds, with no unread count.
	 */
	protected class SyncSentJob extends SyncBase {

		SyncSentJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			EWhereStoreInterface eWhereStore = service.getDBStoreManager().getEWhereStore();
			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();
			EleaDriveStore eleaDriveStore = service.getDBStoreManager().getEleaDriveStore();

			LinkedHashSet<String> userKeys = new LinkedHashSet<String>();
			long lastUpdated = eWhereStore.getShareLastUpdated();
			int page = 1;
			boolean isCanceled = false;
			while (true) {
				if (isCancel()) {
					isCanceled = true;
					break;
				}

				Response response = eWhereWebAPI.placeShare22().sentSync(lastUpdated, page, SYNC_SENT_SYNC_LIMIT);
				JSONObject json = null;

				if (response != null) {
					json = response.getBody2JSONObject();
				} else {
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
					break;
				}

				if (json == null) {
					break;
				}

				try {
					JSONArray sharedPlaces = json.optJSONArray("shares");
					if (sharedPlaces == null || sharedPlaces.length() == 0) {
						break;
					}

					for (int i = 0; i < sharedPlaces.length(); i++) {
						JSONObject sharedPlace = sharedPlaces.getJSONObject(i);

						long sid = sharedPlace.getLong("id");
						boolean isRemove = sharedPlace.optBoolean("is_remove", false);
						if (isRemove) {
							eWhereStore.deleteShareBySid(sid);
						} else {
							sharedPlace.put("id", 0);
							sharedPlace.put("sid", sid);

							eWhereStore.createOrUpdateShare(sharedPlace);

							JSONArray receivers = sharedPlace.optJSONArray("receiver_users");
							// optJSONArray gives null when receiver_users is missing; the
							// exception that follows is caught and ends this page.
							for (int j = 0; j < receivers.length(); j++) {
								JSONObject receiver = receivers.getJSONObject(j);

								long userID = receiver.optLong("id");
								if (userID > 0) {
									if (!eleaDriveStore.hasUserBySid(userID)) {
										userKeys.add(String.valueOf(userID));
									}
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				++page;
			}
			if (isCanceled) {
				if (mJobCallback != null) {
					mJobCallback.onSyncCanceled();
				}
			} else {
				syncUserIds(service.getWebAPIManager().getEleaDriveWebAPI(), eleaDriveStore, userKeys, null);
				if (mJobCallback != null) {
					mJobCallback.onSyncCompleted(null);
				}
			}
			idle();
		}

	}
	
	protected class SyncTogoJob extends SyncBase {

		SyncTogoJob(Function function) {
			super(function);
		}

		@SuppressWarnings("deprecation")
		@Override
 		public void execute(EWhereService service) {

			running();

			EWhereWebAPI eWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();	

			Response response = eWhereWebAPI.place20().togo();

			JSONObject json = null;

			if (response != null) {
				json = response.getBody2JSONObject();
			} else {
				if (mJobCallback != null) {
					mJobCallback.onSyncFailed();
				}
			}

			// A body that is not JSON skips the whole block, so no callback fires.
			if (json != null) {
				try {

					// serial defaults to 0 when absent; a missing togo object throws, and the
					// catch reports it as a failure.
					long serial = json.getJSONObject("togo").optLong("serial", 0);
					
					// Read before any of the writes below; this local value, not the server's, is
					// what onSyncCompleted receives.
					JSONObject previousTogo= service.getRawTogo();
					
					boolean isDirty =  service.isTogoDirty();
					boolean isRemoved = service.isTogoRemoved();
					// A dirty local togo takes precedence: a removed one is deleted on the server
					// by its old serial and cleared locally on HTTP 200, otherwise it is uploaded
					// and the server's reply stored. With nothing dirty, a server serial of 0
					// leaves local data as is, and any other serial replaces the local togo with
					// the server's.
					if (serial == 0 || isDirty ) {
						 if(isDirty){
							if(isRemoved){
							   Response deleteResponse =	eWhereWebAPI.place20().togoDelete(previousTogo.getJSONObject("togo").getLong("serial"));
							   // A non-200 reply is only logged, and the job still reports
							   // completion.
							   if(deleteResponse.getCode() ==200){
								   sLog.d("delete ok");
								   service.clearTogo();
							   }else{
								   sLog.d("delete failed");
							   }
							} else {
								 Response createResponse = eWhereWebAPI.place20().togoSet(previousTogo);
								if (createResponse.getCode() == 200) {
									sLog.d("create ok");
									service.setTogo(createResponse.getBody2JSONObject(), false, false);
								} else {
									sLog.d("create failed");
								}
							}
						 }					
						
					} else {
						service.setTogo(json, false, false);
					}
					if (mJobCallback != null) {
						mJobCallback.onSyncCompleted(previousTogo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mJobCallback != null) {
						mJobCallback.onSyncFailed();
					}
				}
			}
			idle();
		}
	}

	protected class SyncMyCarJob extends SyncBase {

		SyncMyCarJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			Long newestMyCarAvnSetSerial = null;
			
			EWhereWebAPI mEWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();
			FindMyCarManager mFindMyCarManager = service.getFindMyCarManager();

			JSONObject json = null;
			Response response = mEWhereWebAPI.myCar22().myCarSync();

			sLog.d("response   >>> " + response);

			if (response != null) {

				json = response.getBody2JSONObject();
			} else {
				if (mJobCallback != null) {
					mJobCallback.onSyncFailed();
				}
			}

			if (json != null) {

				JSONObject mycar = json.optJSONObject("mycar");

				// An absent or empty mycar object changes nothing, but the job still completes
				// with a null serial.
				if (mycar != null && mycar.length() > 0) {

					MyCar serverMyCar = new MyCar(mycar);

					// With no car stored locally, the server's car is adopted through
					// setMyCarStatusNONE, and when its location was set from avn its client
					// creation time is reported as the serial; otherwise setNewMyCar takes the
					// car. The serial stays null in every other case.
					if (!mFindMyCarManager.isCurrentMyCarExist()) {
						
						if(serverMyCar.getMyCarLocation()!=null && serverMyCar.getMyCarLocation().getSetFrom().equals("avn")){
							newestMyCarAvnSetSerial = serverMyCar.getMyCarLocation().getClientCreatedAt();
						}
						mFindMyCarManager.setMyCarStatusNONE(serverMyCar);
					} else {
						mFindMyCarManager.setNewMyCar(serverMyCar);
					}
				}
				
				if (mJobCallback != null) {
					mJobCallback.onSyncCompleted(newestMyCarAvnSetSerial);
				}
			}
			
			idle();
		}
	}
	
	protected class OperationMyCarJob extends SyncBase {

		OperationMyCarJob(Function function) {
			super(function);
		}

		@Override
		public void execute(EWhereService service) {

			running();

			boolean isQueueing = false;

			EWhereWebAPI mEWhereWebAPI = service.getWebAPIManager().getEWhereWebAPI();
			FindMyCarManager mFindMyCarManager = service.getFindMyCarManager();

			Response response;
			JSONObject json = null;

			MyCar updateAPIMyCar = mFindMyCarManager.getMyCarWithSet();
			// Runs only when a local car exists and getMyCarWithSet gives one that passes
			// checkLegalParam; otherwise no callback fires and the job goes idle.
			if (mFindMyCarManager.isCurrentMyCarExist() && updateAPIMyCar != null && mFindMyCarManager.checkLegalParam(updateAPIMyCar)) { 
				//有資料且格式正確
				response = mEWhereWebAPI.myCar22().myCarSet(
						updateAPIMyCar.getMyCarLocation(),
						updateAPIMyCar.getMyCarVoice(),
						updateAPIMyCar.getMyCarImage()
						);

				if(response != null) {

					json = response.getBody2JSONObject();

					sLog.d("OperationMyCarJob.SET.response=" + json);

				} else {
					if (mJobCallback != null) 
						mJobCallback.onSyncFailed();		
				}

				if(json != null) {

					try {
						final MyCar serverMyCar = new MyCar(json.optJSONObject("mycar"));

						// setNewMyCar's result says whether more work is pending; it is acted on
						// after idle().
						isQueueing = mFindMyCarManager.setNewMyCar(serverMyCar);

						if (mJobCallback != null) 
							mJobCallback.onSyncCompleted(null);			

					} catch(Exception e) {
						e.printStackTrace();
						if (mJobCallback != null) 
							mJobCallback.onSyncFailed();
					}			
				}	

			} else 
				sLog.d("dev__OperationMyCarJob 無需執行資料或資料格式錯誤！");		
			
			idle();

			// Requeued after idle(), so queueing() finds the job no longer RUNNING and sets
			// QUEUEING directly. The current pass has already gone past this job, so it runs in
			// the next pass, kept pending by the end-of-pass scan that finds it QUEUEING.
			if(isQueueing) { 
				//有資料需要執行

				ArrayList<Function> functions = new ArrayList<Function>();
				functions.add(Function.OPERATION_MYCAR);

				setInvalid(functions);
			}	
		}
	}

	/**
	 * Receives finished results on the sync thread, through the job callbacks built in
	 * initSyncQueue.
	 */
	public interface SyncCallback {
		void onCompletedTogo(JSONObject togo);
		void onCompletedPlaces();
		void onCompleteMyCarSyn(Long newestMyCarAvnSetSerial);
		void onCompleteOperationMyCarJob();
		void onCompleteSequenceSync();
		void onCompletedTags();
		void onCompletedReceived(long newestUnReadPlaceCid, long count);
		void onCompletedReceived();
		void onCompletedShares();
	}

}
