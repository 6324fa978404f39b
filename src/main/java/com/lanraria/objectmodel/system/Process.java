/*
 * Launches and supervises native processes for RPC callers under "system.process". create stores a
 * ProcessInstance under a fresh id without starting it. The id-based methods look that instance up
 * and delegate, and throw IllegalArgumentException for unknown ids. Each running instance has two
 * threads that forward stdout and stderr lines to callback handles. A watcher thread tears down
 * the instance's state when the process exits, and relaunches it if auto-restart is on and the
 * last explicit call was a start. All lifecycle state of an instance is guarded by its sync
 * object.
 */
package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.core.ContextHolder;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.process")
public class Process implements Disposable {
	
	/**
	 * Holds the launch parameters, the live process with its streams and threads, and four
	 * listener sets. The stream, process and thread fields are null whenever running is false.
	 */
	public class ProcessInstance {
		
		boolean autoRestart;
		BufferedWriter stdIn;
		BufferedReader stdErr;
		
		BufferedReader stdOut;
		Thread stdErrReaderThread;
		
		Thread stdOutReaderThread;
		File directory;

		Set<Integer> startListeners = new HashSet<Integer>();
		
		Set<Integer> stopListeners = new HashSet<Integer>();
		
		/**
		 * Copy-on-write because the reader threads iterate these sets without holding sync, while
		 * registration can change them at the same time.
		 */
		Set<Integer> stdOutLineListeners = new CopyOnWriteArraySet<Integer>();
		
		Set<Integer> stdErrLineListeners = new CopyOnWriteArraySet<Integer>();
		
		java.lang.Process process;
		
		Thread processWatcherThread;
		
		final Object sync = new Object();
		
		boolean running = false;
		
		/**
		 * Set only by an explicit start and cleared by any explicit stop, even when nothing is
		 * running. The watcher restarts the process only while this and autoRestart are both true.
		 */
		boolean shouldBeRunning = false;
		
		String[] command;
		
		Map<String, String> environment;
		
		public ProcessInstance(String[] command, File directory, Map<String, String> environment, boolean autoRestart) {
			this.directory = directory;
			this.command = command;
			this.environment = environment;
			this.autoRestart = autoRestart;
		}
		
		private Thread createReaderThread(final BufferedReader reader, final Set<Integer> listeners) {
			return new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for(;;) {
							// Runs until end of stream. A read error ends the loop silently, and
							// the reader is closed either way.
							String line = reader.readLine();
							if(line == null) break;
							for(int handle : listeners)
								objectModel.sendCallback(handle, null, line);
						}
					} catch(IOException e) {
					} finally {
						try {
							reader.close();
						} catch(IOException e) {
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
		
		public void registerStartListener(int handle) {
			synchronized (sync) {
				startListeners.add(handle);
			}
		}
		
		public void registerStdErrLineListener(int handle) {
			synchronized (sync) {
				stdErrLineListeners.add(handle);
			}
		}
		
		public void registerStdOutLineListener(int handle) {
			synchronized (sync) {
				stdOutLineListeners.add(handle);
			}
		}
		public void registerStopListener(int handle) {
			synchronized (sync) {
				stopListeners.add(handle);
			}
		}
		
		public boolean restart(boolean explicitly) {
			// Short-circuits: if the process is not running, stop returns false and no start is
			// attempted, though the explicit stop still clears shouldBeRunning.
			return stop(explicitly) && start(explicitly);
		}
		
		public boolean start(boolean explicitly) {
			synchronized (sync) {
				if(running)
					return false;

				try {
					ProcessBuilder builder = new ProcessBuilder();
					// The given entries are added on top of the environment that ProcessBuilder
					// inherits from the current process.
					builder.environment().putAll(environment);
					process = builder.command(command).directory(directory).start();
				} catch (IOException e) {
					// A failed launch leaves running false with no threads started, and the start
					// listeners are not called.
					return false;
				}

				stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				stdIn = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
				
				stdOutReaderThread = createReaderThread(stdOut, stdOutLineListeners);
				
				stdErrReaderThread = createReaderThread(stdErr, stdErrLineListeners);
				
				// Waits for the process to exit and restarts it while it should keep running
				final java.lang.Process watched = process;
				processWatcherThread = new Thread(new Runnable() {	
					@Override
					public void run() {
						try {
							watched.waitFor();
						} catch (InterruptedException e) {
						}
						synchronized (sync) {
							// Identity check: an explicit stop nulls process and a later start
							// replaces it, so a watcher from an earlier launch returns here
							// instead of stopping the current one.
							if(process != watched) return;
							// A non-explicit stop keeps shouldBeRunning, which leaves the restart
							// decision below intact.
							stop(false);
						}
						
						for(;;) {
							boolean restart = false;
							synchronized (sync) {
								restart = autoRestart && shouldBeRunning;
							}
							if(!restart) break;
							// Retries every 10 seconds until a launch succeeds or an explicit stop
							// clears shouldBeRunning.
							if(start(false)) break;
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
							}
						}
					}
				});
				stdOutReaderThread.start();
				stdErrReaderThread.start();
				processWatcherThread.start();
				
				// running is set only after the threads start, all under sync, so readers of
				// running never see it true while the streams are null.
				running = true;
				if(explicitly)
					shouldBeRunning = true;

				// Start listeners get no arguments. The stop listeners below receive the exit
				// code, which is null if waitFor was interrupted.
				for(int handle : startListeners)
					objectModel.sendCallback(handle, null);
				return true;
			}
		}
		
		public boolean stop(boolean explicitly) {
			synchronized (sync) {
				if(explicitly)
					shouldBeRunning = false;
				if(!running) return false;
				Integer exitCode = null;
				try {
					// Closing stdin first lets a process that reads to the end of its input finish
					// on its own; the process is destroyed at once only if closing fails.
					stdIn.close();
				} catch (IOException e2) {
					process.destroy();
				}
				try {
					// Each reader gets up to 5 seconds to deliver its remaining output before
					// destroy, so a stop can block its caller for about 10 seconds plus the final
					// waitFor.
					stdOutReaderThread.join(5000);
				} catch (InterruptedException e1) {
				}
				try {
					stdErrReaderThread.join(5000);
				} catch (InterruptedException e1) {
				}
				process.destroy();
				try {
					exitCode = process.waitFor();
				} catch (InterruptedException e) {
				}
				
				running = false;
				for(int handle : stopListeners)
					objectModel.sendCallback(handle, null, exitCode);
				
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
		
		public void unregisterErrOutLineListener(int handle) {
			synchronized (sync) {
				stdErrLineListeners.remove(handle);
			}
		}
		
		public void unregisterStartListener(int handle) {
			synchronized (sync) {
				startListeners.remove(handle);
			}
		}
		
		public void unregisterStdOutLineListener(int handle) {
			synchronized (sync) {
				stdOutLineListeners.remove(handle);
			}
		}
		
		public void unregisterStopListener(int handle) {
			synchronized (sync) {
				stopListeners.remove(handle);
			}
		}
		
		public boolean writeStdInLine(String value) {
			synchronized (sync) {
				// Returns false when the process is not running or the write fails; each line is
				// flushed immediately.
				if(!running) return false;
				try {
					stdIn.write(value);
					stdIn.newLine();
					stdIn.flush();
					return true;
				} catch (IOException e) {
				}
				return false;
			}
		}
		
	}
	
	ObjectModel objectModel;
	
	AppInstance app;
	
	ConcurrentHashMap<Integer, ProcessInstance> processes;
	
	ContextHolder contextProvider;
	
	@Inject
	public Process(AppInstance app, ObjectModel objectModel, ContextHolder contextProvider) {
		super();
		this.objectModel = objectModel;
		this.app = app;
		this.processes = new ConcurrentHashMap<Integer, ProcessInstance>();
		this.contextProvider = contextProvider;
	}
	
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create(String[] command, String directory, JSONObject environment, boolean autoRestart) {
		// The instance is registered but not started; callers must pass the returned id to start.
		int key = UniqueId.Next();
		
		Map<String, String> env = new HashMap<String, String>();
		if(environment != null) {
			Iterator<String> it = environment.keys();
			while(it.hasNext()) {
				String k = it.next();
				try {
					// A key that getString rejects is skipped without error.
					env.put(k, environment.getString(k));
				} catch (JSONException e) {
				}
			}
		}
		processes.put(key, new ProcessInstance(command, new File(directory), env, autoRestart));
		
		return key;
	}
	
	@Override
	public void dispose() {
		// Explicit stops clear shouldBeRunning, so the watchers do not relaunch anything after
		// disposal.
		Iterator<ProcessInstance> it = processes.values().iterator();
		while(it.hasNext()) {
			ProcessInstance pi = it.next();
			if(pi.isRunning())
				pi.stop(true);
		}
		processes.clear();
	}
	
	public boolean isRunning(int id) {
		// Entries are removed only by dispose, which clears the whole map.
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		return processes.get(id).isRunning();
	}
	
	public boolean isStopped(int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		return processes.get(id).isStopped();
	}
	
	public void registerStartListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).registerStartListener(handle);
	}
	
	public void registerStdErrLineListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).registerStdErrLineListener(handle);
	}
	
	public void registerStdOutLineListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).registerStdOutLineListener(handle);
	}
	
	
	public void registerStopListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).registerStopListener(handle);
	}
	
	public boolean restart(int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		return processes.get(id).restart(true);
	}
	
	public boolean start(int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		return processes.get(id).start(true);
	}
	
	public boolean stop(int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		return processes.get(id).stop(true);
	}
	
	public void unregisterStartListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).unregisterStartListener(handle);
	}
	
	public void unregisterStdErrLineListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		// Delegates to the instance's unregisterErrOutLineListener, the stderr counterpart of
		// unregisterStdOutLineListener.
		processes.get(id).unregisterErrOutLineListener(handle);
	}
	
	public void unregisterStdOutLineListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).unregisterStdOutLineListener(handle);
	}

	public void unregisterStopListener(int handle, int id) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		processes.get(id).unregisterStopListener(handle);
	}
	
	public void writeStdInLine(int id, String value) {
		if(!processes.containsKey(id))
			throw new IllegalArgumentException("id");
		// The boolean from the instance is dropped, so a write to a stopped process or a failed
		// write is not reported to the caller.
		processes.get(id).writeStdInLine(value);
	}
}
