/*
 * Runs a traceroute by sending one single-echo ping per TTL, starting at 1, each from its own
 * ExecutePingAsyncTask. Each task's onPostExecute decides whether to start the next one, so the
 * hops run strictly one after another. The tasks share the outer instance's ttl, elapsedTime,
 * latestTrace, ipToPing, finishedTasks and tracerouteResult, and every hop appends one line to
 * tracerouteResult. Before each ping a TimeOutAsyncTask re-arms a 30-second timer on a Handler,
 * and the listener gets the accumulated text when that timer fires. The listener is called without
 * a null check, so setOnTracerouteEvents has to be called before executeTraceroute.
 */
package com.quavaren.player.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.quavaren.player.auxiliary.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class TracerouteWithPing {

	/**
	 * In milliseconds. Each new ping replaces the pending timer, so the finished report comes 30 s
	 * after the last ping started.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Sentinel that doInBackground returns when there is no active network. onPostExecute reports
	 * it to the listener at once.
	 */
	private static final String NO_CONNECTIVIY = "NO CONNECTIVIY";
	private static final String TAG = "ZenneVel5";
	private static final String ANAME = "TracerouteWithPing";
	private Context context;
	private String urlToPing;
	public OnTracerouteEvents onTracerouteEvents;
	/**
	 * TTL of the ping in progress, shared by the chain of tasks and advanced only in
	 * onPostExecute.
	 */
	private int ttl;
	/**
	 * Milliseconds from starting the ping to the last output line containing "From" or "from". It
	 * stays 0 when no such line appears.
	 */
	private float elapsedTime;

	private static final String PING = "PING";
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";
	private static final String FROM_PING = "From";
	private static final String SMALL_FROM_PING = "from";
	private static final String TIME_PING = "time=";
	private static final String EXCEED_PING = "exceed";
	/**
	 * Output containing this and no "exceed" is recorded as a hop that did not answer.
	 */
	private static final String UNREACHABLE_PING = "100%";
	private Handler handlerTimeout;
	/**
	 * Each instance keeps its own, as it does its handler.
	 */
	private Runnable runnableTimeout;
	/**
	 * Most recent parsed hop. onPostExecute compares its IP with ipToPing to detect that the
	 * target was reached.
	 */
	private TracerouteContainer latestTrace;
	/**
	 * Target IP, read from the ping header on the TTL 1 run only.
	 */
	private String ipToPing;
	private StringBuilder tracerouteResult;
	/**
	 * Counts completed onPostExecute runs. The timeout compares it with the TTL its ping was
	 * started with.
	 */
	private int finishedTasks;

	public TracerouteWithPing(Context context) {
		super();
		this.context = context;
		this.tracerouteResult = new StringBuilder();
	}

	/**
	 * maxTtl is the highest TTL tried; each run restarts at TTL 1.
	 */
	public void executeTraceroute(String urlToPing, int maxTtl) {
		// Resetting all per-run state lets the same instance be reused for a new traceroute.
		this.ttl = 1;
		this.finishedTasks = 0;
		this.urlToPing = urlToPing;
		this.tracerouteResult = new StringBuilder();
		new ExecutePingAsyncTask(maxTtl).execute();

	}

	public void setOnTracerouteEvents(OnTracerouteEvents onTracerouteEvents) {
		this.onTracerouteEvents = onTracerouteEvents;
	}

	/**
	 * One hop. doInBackground pings and parses, and onPostExecute on the UI thread chains the next
	 * hop.
	 */
	private class ExecutePingAsyncTask extends AsyncTask<Void, Void, String> {

		private int maxTtl;
		/**
		 * Set by the timeout runnable, so onPostExecute reports "CANCELED" instead of continuing.
		 */
		private boolean isCancelled;

		public ExecutePingAsyncTask(int maxTtl) {
			this.maxTtl = maxTtl;
		}

		@Override
		protected String doInBackground(Void... params) {
			Thread.currentThread().setName("EDF$ExecutePingAsyncTask");
			String ping = "";
			if (hasConnectivity()) {
				try {
					ping = launchPing(urlToPing);
					String from = parseIpFromPing(ping); // get ip

					TracerouteContainer tracerouteContainer;
					// A hop counts as answering unless its output has "100%" without "exceed".
					// Only at the last TTL is the time taken from the "time=" field; for example
					// "time=12.3 ms" gives 12.3. If that field is missing, parseFloat gets "" and
					// throws, and the catch turns the result into "".
					if (!ping.contains(UNREACHABLE_PING)
							|| ping.contains(EXCEED_PING)) {
						tracerouteContainer = new TracerouteContainer("", from,
								ttl == maxTtl ? Float
										.parseFloat(parseTimeFromPing(ping))
										: elapsedTime, true);
					} else {
						tracerouteContainer = new TracerouteContainer("", from,
								elapsedTime, false);
					}

					// Resolves the parsed IP text to get a reverse-resolved host name and
					// canonical name for the result line.
					InetAddress serverAddr = InetAddress
							.getByName(tracerouteContainer.getIp());

					String hostname = serverAddr.getHostName();
					String canonicalHostName = serverAddr
							.getCanonicalHostName();
					tracerouteContainer.setHostname(hostname);
					latestTrace = tracerouteContainer;
					tracerouteResult
							.append(canonicalHostName
									+ (canonicalHostName.equals(tracerouteContainer
											.getIp()) ? "" : " "
											+ "["
											+ tracerouteContainer.getIp()
											+ "]") + " ("
									+ (int) tracerouteContainer.getMs()
									+ " ms)\n");
					Log.d(TAG, ANAME + ".ExecutePingAsyncTask." + tracerouteContainer.toOneLiner());
				} catch (Exception e) {
					// Any failure in pinging, parsing or lookup yields "", which onPostExecute
					// takes as a hop that starts no further task.
					ping = "";
				}

			} else {
				ping = NO_CONNECTIVIY;
			}
			return ping;
		}

		@SuppressLint("NewApi")
		private String launchPing(String ipAddr) throws Exception {
			Process process = null;
			StringBuilder echo = new StringBuilder();
			String[] command;

			// Rejects empty input and text starting with '-', which the ping command would
			// otherwise read as an option.
			if (ipAddr == null || ipAddr.trim().isEmpty() || ipAddr.startsWith("-")) {
				throw new IllegalArgumentException();
			}
			// One echo (-c 1) with the current TTL (-t), sent to the host that Common.serverHost
			// derives.
			command = new String[] { "ping", "-c", "1", "-t",
					String.valueOf(ttl), Common.serverHost(ipAddr) };

			BufferedReader reader = null;
			String line = "";
			long timeNano = 0;
			long timeAtferNano = 0;

			timeNano = System.nanoTime();
			// Reset so a hop without any "From"/"from" line reports 0 ms rather than the previous
			// hop's time.
			elapsedTime = 0f;

			// The timer is re-armed before the process starts, so a ping that hangs still ends the
			// traceroute after TIMEOUT.
			new TimeOutAsyncTask(this, ttl).execute();

			process = Runtime.getRuntime().exec(command);
			
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			while ((line = reader.readLine()) != null) {
				echo.append(line + "\n");
				// Each matching line overwrites elapsedTime, so the time of the last such line is
				// the one kept.
				if (line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) {
					timeAtferNano = System.nanoTime();
					elapsedTime = (timeAtferNano - timeNano) / 1000000f;
				}
			}
			process.destroy();

			String result = echo.toString();
			// Empty output is treated as a failure and ends up as "" from doInBackground.
			if (result.equals("")) {
				throw new IllegalArgumentException();
			}
			// Only the first run parses the target from the "PING host (ip)" header; later hops
			// reuse it.
			if (ttl == 1) {
				ipToPing = parseIpToPingFromPing(result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled) {
				try {
					// "" from a failed hop and the no-connectivity sentinel both skip chaining, so
					// the traceroute then ends only through the timer or the listener call below.
					if (result.length() > 0 && !result.equals(NO_CONNECTIVIY)) {
						// Once a hop answers from the target IP, TTL jumps to maxTtl so one last
						// ping runs; that one takes the time= branch and starts no further task.
						if (latestTrace != null
								&& latestTrace.getIp().equals(ipToPing)) {
							if (ttl < maxTtl) {
								ttl = maxTtl;
								new ExecutePingAsyncTask(maxTtl).execute();
							}
						} else {
							// While the target has not been reached, the next task probes one hop
							// further, up to maxTtl.
							if (ttl < maxTtl) {
								ttl++;
								new ExecutePingAsyncTask(maxTtl).execute();
							}
						}
					}
					// Incremented once per completed hop, whether or not another task was started.
					finishedTasks++;
				} catch (Exception e) {
				}
				if (result.equals(NO_CONNECTIVIY)) {
					Log.d(TAG, ANAME + ".ExecutePingAsyncTask: "
							+ NO_CONNECTIVIY);
					onTracerouteEvents.onTracerouteFinished(urlToPing, result);
				}
			} else {
				Log.d(TAG, ANAME + ".ExecutePingAsyncTask: CANCELED");
				onTracerouteEvents.onTracerouteFinished(urlToPing, "CANCELED");
			}

			super.onPostExecute(result);
		}

		private void onException(Exception e) {
			finishedTasks++;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}
	}

	/**
	 * Its background work is empty; it exists so that onPostExecute runs on the UI thread, where
	 * the Handler is created and the timer is posted.
	 */
	private class TimeOutAsyncTask extends AsyncTask<Void, Void, Void> {
		private ExecutePingAsyncTask task;
		private int ttlTask;

		public TimeOutAsyncTask(ExecutePingAsyncTask task, int ttlTask) {
			this.task = task;
			this.ttlTask = ttlTask;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (handlerTimeout == null) {
				handlerTimeout = new Handler();
			}
			// Removing the previous runnable keeps at most one timeout pending per instance.
			if (runnableTimeout != null) {
				handlerTimeout.removeCallbacks(runnableTimeout);
			}
			runnableTimeout = new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, ANAME + ".TimeOutAsyncTask.Timeout");
					if (task != null) {
						Log.e(TAG, ANAME + ".Error: ttlTask=" + ttlTask
								+ " finishedTasks=" + finishedTasks + " cancel="
								+ ((ttlTask == finishedTasks) + ""));
						// Cancels only when finishedTasks equals the TTL the task was started
						// with, for example ttlTask 3 and finishedTasks 3.
						if (ttlTask == finishedTasks) {
							task.setCancelled(true);
							task.cancel(true);
						}
					}
					Log.d(TAG, ANAME + ".TracerouteFinished");
					// Fires whether or not anything was cancelled, so the listener always receives
					// the accumulated hop lines once the timer expires.
					onTracerouteEvents.onTracerouteFinished(urlToPing,
							tracerouteResult.toString());
				}
			};
			handlerTimeout.postDelayed(runnableTimeout, TIMEOUT);

			super.onPostExecute(result);
		}
	}

	public interface OnTracerouteEvents {
		void onTracerouteFinished(String urlToPing, String tracerouteRaw);
	}

	private String parseIpFromPing(String ping) {
		String from = "";
		String aux;
		if (ping.contains(FROM_PING)) {
			// skip "From" and the following space
			aux = ping.substring(ping.indexOf(FROM_PING) + FROM_PING.length() + 1);
			if (aux.contains(PARENTHESE_OPEN_PING)) {
				from = aux.substring(
						aux.indexOf(PARENTHESE_OPEN_PING)
								+ PARENTHESE_OPEN_PING.length(),
						aux.indexOf(PARENTHESE_CLOSE_PING));
			} else {
				aux = aux.substring(0, aux.indexOf("\n"));
				aux = aux.substring(0,
						aux.contains(":") ? aux.indexOf(":") : aux
								.indexOf(" "));
				from = aux;
			}

		} else {
			from = ping.substring(ping.indexOf(PARENTHESE_OPEN_PING)
					+ PARENTHESE_OPEN_PING.length(),
					ping.indexOf(PARENTHESE_CLOSE_PING));
		}
		return from;
	}

	/**
	 * Returns the first parenthesised text when the output has the "PING" header, and ""
	 * otherwise.
	 */
	private String parseIpToPingFromPing(String ping) {
		String ipToPing = "";
		if (ping.contains(PING)) {
			ipToPing = ping.substring(ping.indexOf(PARENTHESE_OPEN_PING)
					+ PARENTHESE_OPEN_PING.length(),
					ping.indexOf(PARENTHESE_CLOSE_PING));
		}
		return ipToPing;
	}

	/**
	 * Returns the text after "time=" up to the next space, or "" when there is no "time=".
	 */
	private String parseTimeFromPing(String ping) {
		String time = "";
		String aux;
		if (ping.contains(TIME_PING)) {
			aux = ping.substring(ping.indexOf(TIME_PING) + TIME_PING.length());
			time = aux.substring(0, aux.indexOf(" "));

		}
		return time;
	}

	public boolean hasConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
