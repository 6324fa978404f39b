/*
 * Runs external processes, one per service, from an executable in the app's lib directory, and
 * exposes their control over RPC under "services.node". Node keeps a concurrent map from generated
 * ids to ServiceInstance objects, and each id-based method checks the id and then delegates. A
 * ServiceInstance launches the process, and two reader threads forward each stdout and stderr line
 * to registered callbacks through objectModel.sendCallback. A watcher thread waits for the process
 * to exit, stops the instance, and may start it again. Every piece of per-instance state is
 * guarded by its sync object.
 */
package com.lanraria.objectmodel.services;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.core.ContextHolder;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

@RPCInterface("services.node")
public class Node implements Disposable {

	/**
	 * Uses the outer contextProvider, registration and objectModel, so instances are only built
	 * after the Node constructor has assigned them, as create does.
	 */
	public class ServiceInstance {

		/**
		 * Start and stop listeners are plain HashSets that are always read and changed under sync.
		 */
		Set<Integer> startListeners;
		Set<Integer> stopListeners;
		/**
		 * Line listeners are copy-on-write sets because reader threads iterate them without taking
		 * sync while register and unregister calls may change them.
		 */
		Set<Integer> stdOutLineListeners;
		Set<Integer> stdErrLineListeners;

		final Object sync = new Object();
		/**
		 * running is true while a launched process is owned by this instance. shouldBeRunning
		 * changes only on user-initiated start or stop and decides whether the watcher restarts
		 * the process.
		 */
		boolean running;
		boolean shouldBeRunning;

		Process process;
		String appName;
		String serviceName;
		String sourceLocation;
		File nodeExecutable;
		File workingDirectory;
		File bootstrapScript;
		boolean autoRestart;
		Thread stdOutReaderThread;
		Thread stdErrReaderThread;
		Thread processWatcherThread;
		BufferedReader stdErr;
		BufferedReader stdOut;
		BufferedWriter stdIn;

		String[] args;

		public ServiceInstance(String appName, String serviceName,
				String sourceLocation, boolean autoRestart, String[] args) {
			this.startListeners = new HashSet<Integer>();
			this.stopListeners = new HashSet<Integer>();
			this.stdOutLineListeners = new CopyOnWriteArraySet<Integer>();
			this.stdErrLineListeners = new CopyOnWriteArraySet<Integer>();
			this.running = false;
			this.shouldBeRunning = false;

			this.appName = appName;
			this.serviceName = serviceName;
			this.sourceLocation = sourceLocation;
			this.autoRestart = autoRestart;
			
			// Copies the arguments shifted by one, so {"a","b"} becomes {null,"a","b"}. A null
			// args array throws NullPointerException here.
			this.args = new String[args.length + 1];
			System.arraycopy(args, 0, this.args, 1, args.length);

			File filesDir = contextProvider.getContext().getFilesDir();

			// The executable is resolved against the parent of the files directory, while the
			// script and working directory sit under the files directory itself.
			nodeExecutable = new File(filesDir.getParent(), "lib/libnode.so");
			workingDirectory = new File(filesDir, "assets/node_bootstrap");
			bootstrapScript = new File(filesDir, "assets/node_bootstrap/bootstrap.js");
		}

		/**
		 * Reads lines until readLine returns null at end of stream and sends each line as the
		 * callback argument to every listener. An IOException ends the loop quietly, and the
		 * reader is closed in either case.
		 */
		private Thread createReaderThread(final BufferedReader reader, final Set<Integer> listeners) {
			return new Thread(new Runnable() {
				@Override
				public void run() {
					String line;
					try {
						while (true) {
							line = reader.readLine();
							android.util.Log.w("lanraRia", "nodejs ouput: " + line);
							if (line == null) {
								break;
							}
							for (int callback : listeners) {
								objectModel.sendCallback(callback, null,
															line);
							}
						}
					} catch (IOException e) {
						// ignore
					} finally {
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
				}
			});
		}

		public boolean isRunning() {
			synchronized (sync) {
				return running;
			}
		}

		public boolean isStopped() {
			synchronized (sync) {
				return !running;
			}
		}

		public void registerStartListener(int id) {
			synchronized (sync) {
				startListeners.add(id);
			}
		}

		public void registerStdErrLineListener(int id) {
			synchronized (sync) {
				stdErrLineListeners.add(id);
			}
		}

		public void registerStdOutLineListener(int id) {
			synchronized (sync) {
				stdOutLineListeners.add(id);
			}
		}

		public void registerStopListener(int id) {
			synchronized (sync) {
				stopListeners.add(id);
			}
		}

		/**
		 * stop returns false when the instance is not running, so the && short-circuits and start
		 * is not attempted in that case.
		 */
		public boolean restart(boolean byUser) {
			return stop(byUser) && start(byUser);
		}

		/**
		 * Returns false when already running, when the working directory is missing and cannot be
		 * created, or when the launch throws IOException.
		 */
		public boolean start(boolean byUser) {
			synchronized (sync) {
				if (running) {
					return false;
				}
				if (!workingDirectory.isDirectory() && !workingDirectory.mkdirs()) {
					return false;
				}
				try {
					ConnectionInfo info = registration.getConnectionInfo();
					// The command is the executable, bootstrap script, source location, then the
					// connection guid and token. Both are empty strings when getConnectionInfo
					// returns null.
					List<String> command = new ArrayList<String>(Arrays.asList(nodeExecutable.getAbsolutePath(), bootstrapScript.getAbsolutePath(), sourceLocation, info != null ? info.guid : "", info != null ? info.token : ""));
					// The service's own arguments follow; args[0] is left empty by the constructor.
					command.addAll(Arrays.asList(args).subList(1, args.length));
					process = new ProcessBuilder()
							.command(command)
							.directory(workingDirectory)
							.start();
				} catch (IOException e) {
					return false;
				}
				// The readers and writer use the platform default charset.
				stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				stdIn  = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

				stdOutReaderThread = createReaderThread(stdOut, stdOutLineListeners);
				stdErrReaderThread = createReaderThread(stdErr, stdErrLineListeners);

				// The captured process lets the watcher tell whether the instance has moved on. If
				// it was stopped, or stopped and restarted, the field no longer matches and the
				// watcher exits without touching the newer process.
				final Process watchedProcess = process;
				processWatcherThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							watchedProcess.waitFor();
						} catch (InterruptedException p) {
						}
						synchronized (sync) {
							if (process != watchedProcess) {
								return;
							}
							stop(false); // this calls process.destroy()
						}
						// Retries only while autoRestart and shouldBeRunning both hold.
						// start(false) leaves shouldBeRunning unchanged, and a failed start waits
						// 10 s before checking again, so a user stop in between ends the retries.
						boolean mustContinue;
						do {
							mustContinue = false;
							synchronized (sync) {
								if (autoRestart
										&& shouldBeRunning) {
									mustContinue = true;
								}
							}
							if (!mustContinue || start(false)) {
								return;
							}
							try {
								Thread.sleep(10000); // 10s sleep before retrying
							} catch (InterruptedException e) {
							}
						} while (mustContinue);
					}
				});

				stdOutReaderThread.start();
				stdErrReaderThread.start();
				processWatcherThread.start();

				// Set after all three threads have started, still under sync, so isRunning callers
				// block until startup has finished.
				running = true;
				if (byUser) {
					shouldBeRunning = true;
				}
				for (int callback : startListeners) {
					objectModel.sendCallback(callback, null);
				}
				return true;
			}
		}

		/**
		 * A user stop clears shouldBeRunning even when nothing is running, which still cancels a
		 * pending auto-restart.
		 */
		public boolean stop(boolean byUser) {
			Integer exitValue = null;
			synchronized (sync) {
				if (byUser) {
					shouldBeRunning = false;
				}
				if (!running) {
					return false;
				}
				try {
					// Closing stdin gives the child end of input. If the close fails, the process
					// is destroyed at once.
					stdIn.close();
				} catch (IOException e) {
					process.destroy();
				}
				// Each reader gets up to 5 s to drain the remaining output before the process is
				// destroyed.
				try {
					stdOutReaderThread.join(5000);
				} catch (InterruptedException e) {
				}
				try {
					stdErrReaderThread.join(5000);
				} catch (InterruptedException e) {
				}
				process.destroy();
				try {
					// If the wait is interrupted, exitValue stays null and stop listeners receive
					// null.
					exitValue = process.waitFor();
				} catch (InterruptedException e) {
				}
				running = false;
				for (int callback : stopListeners) {
					objectModel.sendCallback(callback, null,
											 exitValue);
				}
				// Clearing the process makes any watcher still holding the old one see a mismatch
				// and return.
				process = null;
				stdErr = null;
				stdOut = null;
				stdIn = null;
				stdOutReaderThread = null;
				stdErrReaderThread = null;
				processWatcherThread = null;
				return true;
			}
		}

		public void unregisterErrOutLineListener(int id) {
			synchronized (sync) {
				stdErrLineListeners.remove(id);
			}
		}

		public void unregisterStartListener(int id) {
			synchronized (sync) {
				startListeners.remove(id);
			}
		}

		public void unregisterStdOutLineListener(int id) {
			synchronized (sync) {
				stdOutLineListeners.remove(id);
			}
		}

		public void unregisterStopListener(int id) {
			synchronized (sync) {
				stopListeners.remove(id);
			}
		}

		/**
		 * Returns false when not running or when the write fails. Each line ends with
		 * BufferedWriter.newLine, the platform line separator, and is flushed immediately.
		 */
		public boolean writeStdInLine(String line) {
			synchronized (sync) {
				if (!running) {
					return false;
				}
				try {
					stdIn.write(line);
					stdIn.newLine();
					stdIn.flush();
				} catch (IOException e) {
					return false;
				}
				return true;
			}
		}

	}

	ObjectModel objectModel;
	AppInstance app;
	ContextHolder contextProvider;
	Registration registration;
	/**
	 * Maps ids from UniqueId.Next to instances. Entries are added by create and removed only by
	 * dispose.
	 */
	ConcurrentHashMap<Integer, ServiceInstance> services;

	@Inject
	public Node(AppInstance app, Registration registration,
				ObjectModel objectModel, ContextHolder contextProvider) {
		this.objectModel = objectModel;
		this.app = app;
		this.services = new ConcurrentHashMap<Integer, ServiceInstance>();
		this.contextProvider = contextProvider;
		this.registration = registration;
	}

	/**
	 * Builds the instance without starting it. The returned id is the handle every other method
	 * takes.
	 */
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create(String appName, String serviceName,
					String sourceLocation, boolean autoRestart, String[] args) {
		int id = UniqueId.Next();
		services.put(id, new ServiceInstance(appName, serviceName, sourceLocation,
				autoRestart, args));
		return id;
	}

	/**
	 * Stopping with byUser true clears shouldBeRunning first, so no watcher restarts a process
	 * after the map is cleared.
	 */
	@Override
	public void dispose() {
		for (ServiceInstance instance : services.values()) {
			if (instance.isRunning()) {
				instance.stop(true);
			}
		}
		services.clear();
	}

	/**
	 * Like each id-based method below, throws IllegalArgumentException for an unknown id, using
	 * containsKey and then get as separate lookups.
	 */
	public boolean isRunning(int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		return services.get(id).isRunning();
	}

	public boolean isStopped(int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		return services.get(id).isStopped();
	}

	public void registerStartListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).registerStartListener(callback);
	}

	public void registerStdErrLineListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).registerStdErrLineListener(callback);
	}

	public void registerStdOutLineListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).registerStdOutLineListener(callback);
	}

	public void registerStopListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).registerStopListener(callback);
	}

	/**
	 * A user restart leaves shouldBeRunning true, so the new process is eligible for auto-restart.
	 */
	public boolean restart(int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		return services.get(id).restart(true);
	}

	public boolean start(int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		return services.get(id).start(true);
	}

	public boolean stop(int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		return services.get(id).stop(true);
	}

	public void unregisterStartListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).unregisterStartListener(callback);
	}

	public void unregisterStdErrLineListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		// Delegates to the instance method named unregisterErrOutLineListener, which removes from
		// the stderr listener set.
		services.get(id).unregisterErrOutLineListener(callback);
	}

	public void unregisterStdOutLineListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).unregisterStdOutLineListener(callback);
	}

	public void unregisterStopListener(int callback, int id) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).unregisterStopListener(callback);
	}

	/**
	 * The boolean from the instance is not passed on, so a caller cannot tell a dropped line from
	 * a written one.
	 */
	public void writeStdInLine(int id, String line) {
		if (!services.containsKey(id)) {
			throw new IllegalArgumentException("id");
		}
		services.get(id).writeStdInLine(line);
	}

}
