/*
 * A Cordova plugin that keeps the offline copy of tasks for one server and user under the app's
 * private files directory, and serves the JavaScript layer's file, download and timer requests. On
 * the first execute call it reads the server and user names from the keychain plugin, builds the
 * per-user Documents path and loads the pinned task ids from the folder's entries. Most actions
 * resolve paths against that root and use isInsideDir to confirm the result stays under it.
 * Attachment and thumbnail downloads run on their own threads and reply through kept-open
 * callbacks. A Timer periodically calls back into JavaScript to trigger syncing.
 */
package com.adobe.aem.forms.phonegap.plugins;

import com.adobe.aem.forms.common.SimpleCryptoHelper;
import com.adobe.aem.forms.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskPinPlugin extends CordovaPlugin
{
	protected static final String LOG_TAG = "TaskPinPlugin";
	/**
	 * Timer that drives the periodic sync callback; it is null until first scheduled and again
	 * after stopTimer.
	 */
	private Timer myBackgroundSyncer = null;

	/**
	 * Per-user root, <filesDir>/<server>/<user>/Documents; it stays null until initialization
	 * succeeds.
	 */
	String myAppDocsPath;
	private String myAppRootPath;
	private String myServerName;
	/**
	 * Set once initPlugin succeeds; until then, every execute call tries initialization again.
	 */
	private boolean isPluginInitialized = false;
	/**
	 * Pinned task ids, seeded from the Documents entry names and kept current by the create,
	 * delete and wipe actions.
	 */
	private ArrayList<String> myPinnedTasks;
	/**
	 * urlIds of thumbnails already requested. The list is created lazily and always read and
	 * changed while holding the plugin's own lock.
	 */
	ArrayList<String> thumbnailUrlIds;
	/**
	 * Download timeouts in milliseconds: 10 s to connect and 3 min between reads.
	 */
	static int CONNECTION_TIMEOUT = 10000;
	static int READ_TIMEOUT = 180000;

	private void initPlugin() throws Exception
	{
		if (!calculateAppDocsPath())
		{
			// The message reaches JavaScript through execute as an INSTANTIATION_EXCEPTION result.
			throw new Exception("Initialization failed");
		}
		isPluginInitialized = true;
	}

	/**
	 * calculateAppDocsPath - Reads username and server name of the user and
	 * computes the App Documents path for the user
	 */
	private boolean calculateAppDocsPath()
	{
		// Each value the keychain plugin returns has its first and last character stripped, e.g. a
		// message "\"srv\"" becomes srv.
		LCAccountManager androidKeychainPlugin = (LCAccountManager) this.webView.getPluginManager().getPlugin("AndroidKeychainPlugin");
		PluginResult result = androidKeychainPlugin.getValueForKey("serverName", "LCCapture");
		if (result.getStatus() == PluginResult.Status.OK.ordinal())
		{
			myServerName = result.getMessage();
			myServerName = myServerName.substring(1, myServerName.length() - 1);
		}
		result = androidKeychainPlugin.getValueForKey("username", "LCCapture");
		String userName = null;
		if (result.getStatus() == PluginResult.Status.OK.ordinal())
		{
			userName = result.getMessage();
			userName = userName.substring(1, userName.length() - 1);
		}

		// A missing value fails initialization before any path changes. myServerName keeps
		// whatever an earlier call stored if the keychain lookup now fails.
		if (myServerName == null || userName == null)
		{
			return false;
		}
		myAppRootPath = this.cordova.getActivity().getFilesDir().getAbsolutePath();
		myAppRootPath += "/" + myServerName + "/" + userName;
		myAppDocsPath = myAppRootPath + "/Documents";
		// The list is rebuilt from scratch, so a re-initialization also reloads the pinned tasks
		// for the current user.
		myPinnedTasks = new ArrayList<String>();

		// Retrieve pinned tasks
		File directory = new File(myAppDocsPath);
		// Every entry name under Documents counts as a pinned task, files included; list returns
		// null while the folder does not exist.
		String[] tasks = directory.list();
		if (tasks != null)
		{
			for (String taskId : tasks)
			{
				myPinnedTasks.add(taskId);
			}
		}
		return true;
	}

	/**
	 * Main method of the plugin - called from JS layer
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{
		// Initialization is retried on each call until it succeeds, so any action issued before
		// credentials are stored fails with INSTANTIATION_EXCEPTION.
		if (!isPluginInitialized)
		{
			try
			{
				initPlugin();
			} catch (Exception e)
			{
				PluginResult result = new PluginResult(PluginResult.Status.INSTANTIATION_EXCEPTION, e.getMessage());
				callbackContext.sendPluginResult(result);
				return false;
			}
		}

		if ("reInitAppDocs".equals(action))
		{
			PluginResult result = reInitAppDocs(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("createTaskDirectory".equals(action))
		{
			PluginResult result = createTaskDirectory(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("copyFilesToTimeStampDirectory".equals(action))
		{
			PluginResult result = copyFilesToTimeStampDirectory(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("copyFileToTempAttachmentDirectory".equals(action))
		{
			PluginResult result = copyFileToTempAttachmentDirectory(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("deleteTaskDirectory".equals(action))
		{
			PluginResult result = deleteTaskDirectory(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("deleteLocalDirectories".equals(action))
		{
			PluginResult result = deleteLocalDirectories(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("saveAttachmentToDocs".equals(action))
		{
			// NO_RESULT with keep-callback holds the JavaScript callback open so the worker thread
			// can deliver its results later.
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true);
			saveAttachmentToDocs(args, callbackContext);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("saveFileAttachmentMapToDocs".equals(action))
		{
			// The map is written synchronously before this OK is sent. A write error is sent from
			// inside saveFileAttachmentMapToDocs, ahead of this reply.
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			result.setKeepCallback(true);
			saveFileAttachmentMapToDocs(args, callbackContext);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("deleteAttachment".equals(action))
		{
			PluginResult result = deleteAttachment(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("saveThumbnailToDocs".equals(action))
		{
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true);
			saveThumbnailToDocs(args, callbackContext);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("deleteThumbnailFromDocs".equals(action))
		{
			PluginResult result = deleteThumbnailFromDocs(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("clearThumbnailUrlIdList".equals(action))
		{
			PluginResult result = clearThumbnailUrlIdList(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("getPinnedTasks".equals(action))
		{
			PluginResult result = getPinnedTasks(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("getFormDomFileName".equals(action))
		{
			PluginResult result = getFormDomFileName(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("instantiateSyncer".equals(action))
		{
			PluginResult result = instantiateSyncer(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("stopTimer".equals(action))
		{
			PluginResult result = stopTimer(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("updateSyncTime".equals(action))
		{
			PluginResult result = updateSyncTime(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("getAppDocsDir".equals(action))
		{
			PluginResult result = getAppDocsDir(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("getAppDocsDirPrefix".equals(action))
		{
			PluginResult result = getAppDocsDirPrefix(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else if ("moveFormDomFile".equals(action))
		{
			PluginResult result = moveFormDomFile(args);
			callbackContext.sendPluginResult(result);
			return true;
		} else
		{
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			return false;
		}
	}

	private PluginResult moveFormDomFile(JSONArray args)
	{
		// Moves each .json file directly inside one task folder to another under Documents, by
		// copying and then deleting the source. The target folder is created first, and OK is
		// returned even when the source folder does not exist.
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to copy form dom file.");
		String fromDirName;
		try
		{
			fromDirName = args.getString(0);
			String toDirName = args.getString(1);
			File fromDir = new File(myAppDocsPath + "/" + fromDirName);
			File toDir = new File(myAppDocsPath + "/" + toDirName);
			File docsDir = new File(myAppDocsPath);
			if (!isInsideDir(docsDir, fromDir) || !isInsideDir(docsDir, toDir))
			{
				return result;
			}
			toDir.mkdirs();
			if (fromDir.exists() && toDir.exists())
			{
				String[] files = fromDir.list();

				for (int i = 0; i < files.length; i++)
				{
					// Copy only json files
					if (files[i].endsWith(".json"))
					{
						File fromFile = new File(fromDir + File.separator + files[i]);
						File toFile = new File(toDir + File.separator + files[i]);
						try (InputStream in = new FileInputStream(fromFile); OutputStream out = new FileOutputStream(toFile))
						{
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0)
							{
								out.write(buf, 0, len);
							}
						}
						// The source is deleted only after its copy's streams close without error.
						// An IOException ends the loop and leaves the files already moved in
						// place.
						fromFile.delete();
					}
				}
			}
			result = new PluginResult(PluginResult.Status.OK, "Form dome file copied.");
		} catch (JSONException e)
		{
			result = new PluginResult(PluginResult.Status.ERROR, "Failed to copy form dom file.");
		} catch (FileNotFoundException e)
		{
			result = new PluginResult(PluginResult.Status.ERROR, "Failed to copy form dom file.");
			e.printStackTrace();
		} catch (IOException e)
		{
			result = new PluginResult(PluginResult.Status.ERROR, "Failed to copy form dom file.");
			e.printStackTrace();
		}
		return result;
	}

	private PluginResult getAppDocsDir(JSONArray args)
	{
		PluginResult result = new PluginResult(PluginResult.Status.OK, myAppDocsPath);
		return result;
	}

	private PluginResult getAppDocsDirPrefix(JSONArray args)
	{
		String appDocsDir = this.cordova.getActivity().getFilesDir().getAbsolutePath();
		appDocsDir = "file://" + appDocsDir;
		PluginResult result = new PluginResult(PluginResult.Status.OK, appDocsDir);
		return result;
	}

	private PluginResult reInitAppDocs(JSONArray args)
	{
		String appDocsPath = null;
		if (calculateAppDocsPath())
		{
			// Get the appDocsPath
			appDocsPath = myAppDocsPath;
			appDocsPath = "file://" + appDocsPath;
			JSONObject params = new JSONObject();
			try
			{
				params.put("appPathPrefix", appDocsPath);
				return new PluginResult(PluginResult.Status.OK, params);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to reinit App docs.");
		return result;
	}

	private PluginResult createTaskDirectory(JSONArray args)
	{
		String taskTime = null;
		try
		{
			taskTime = args.getString(0);
			// The task id is used directly as a folder name, and a value such as ../x fails the
			// isInsideDir check.
			File dir = new File(myAppDocsPath + "/" + taskTime);
			if (!isInsideDir(new File(myAppDocsPath), dir))
			{
				return new PluginResult(PluginResult.Status.ERROR, "Failed to create task directories.");
			}
			boolean success = dir.mkdirs();
			// Succeeds whether the folder was just made or already existed. The id is added only
			// if absent, so repeated calls leave no duplicate.
			if (success || dir.isDirectory())
			{
				if (!myPinnedTasks.contains(taskTime))
				{
					myPinnedTasks.add(taskTime);
				}
				return new PluginResult(PluginResult.Status.OK, "Task directory for " + taskTime + " created.");
			}
		} catch (JSONException e)
		{
		} catch (NumberFormatException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to create task directories.");
	}

	private PluginResult copyFilesToTimeStampDirectory(JSONArray args)
	{
		String fromDirName, toDirName;
		try
		{
			fromDirName = args.getString(0);
			toDirName = args.getString(1);
			File fromDir = new File(myAppDocsPath + "/" + fromDirName);
			File toDir = new File(myAppDocsPath + "/" + toDirName);
			File docsDir = new File(myAppDocsPath);
			// Copies the .json files directly inside one existing task folder into another
			// existing one, overwriting same-named files. Unlike moveFormDomFile, it neither
			// creates the target nor deletes sources, and it returns ERROR if either folder is
			// missing.
			if (isInsideDir(docsDir, fromDir) && isInsideDir(docsDir, toDir) && fromDir.exists() && toDir.exists())
			{
				String[] files = fromDir.list();

				for (int i = 0; i < files.length; i++)
				{
					// Copy only json files
					if (files[i].endsWith(".json"))
					{
						File fromFile = new File(fromDir + File.separator + files[i]);
						File toFile = new File(toDir + File.separator + files[i]);
						try (InputStream in = new FileInputStream(fromFile); OutputStream out = new FileOutputStream(toFile))
						{
							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) > 0)
							{
								out.write(buf, 0, len);
							}
						}
					}
				}
				return new PluginResult(PluginResult.Status.OK, "Copied to  " + toDirName);
			}
		} catch (JSONException e)
		{
		} catch (NumberFormatException e)
		{
		} catch (IOException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to copy files to task directory.");
	}

	private PluginResult copyFileToTempAttachmentDirectory(JSONArray args)
	{
		String localPath, uniqueFieldId;
		try
		{
			localPath = args.getString(0);
			uniqueFieldId = args.getString(1);
			String path = localPath.replaceFirst("file://", "");
			File fromFile = new File(path);
			String fileName = fromFile.getName();
			String newFileName = "fileupload" + System.currentTimeMillis();
			String attachmentPath = myAppDocsPath + File.separator + "tempData" + File.separator + uniqueFieldId;
			File toDir = new File(attachmentPath);
			// Only the target folder is checked against Documents here.
			if (!isInsideDir(new File(myAppDocsPath), toDir))
			{
				return new PluginResult(PluginResult.Status.ERROR, "Failed to copy files to TempAttachment directory.");
			}
			toDir.mkdirs();
			if (fromFile.exists() && toDir.exists())
			{
				try (InputStream in = new FileInputStream(fromFile);
						OutputStream out = new FileOutputStream(new File(toDir + File.separator + newFileName + fileName)))
				{
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
				}
				JSONObject params = new JSONObject();
				params.put("localPath", "appPath:///tempData" + File.separator + uniqueFieldId + File.separator + newFileName + fileName);
				PluginResult result = new PluginResult(PluginResult.Status.OK, params);
				result.setKeepCallback(false);
				return result;
			}
		} catch (JSONException e)
		{
		} catch (NumberFormatException e)
		{
		} catch (IOException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to copy files to TempAttachment directory.");
	}

	private PluginResult deleteTaskDirectory(JSONArray args)
	{
		String taskTime = null;
		try
		{
			taskTime = args.getString(0);
			File dir = new File(myAppDocsPath + "/" + taskTime);
			// The id is dropped from the pinned list only when the folder deletion reports
			// success.
			if (isInsideDir(new File(myAppDocsPath), dir) && Utils.deleteDirectory(dir))
			{
				// Delete from the list if already present. Else do nothing.
				int pos = myPinnedTasks.indexOf(taskTime);
				if (pos != -1)
				{
					myPinnedTasks.remove(pos);
				}
				return new PluginResult(PluginResult.Status.OK, "Task directory for " + taskTime + " created.");
			}
		} catch (JSONException e)
		{
		} catch (NumberFormatException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to delete task directories.");
	}

	private PluginResult deleteLocalDirectories(JSONArray args)
	{
		LCChildBrowser childPlugin = (LCChildBrowser) this.webView.getPluginManager().getPlugin("ChildBrowserCommand");
		// The wipe runs only if the child browser plugin's cache reinit, called with null
		// arguments, returns OK.
		PluginResult reinitResult = childPlugin.reinitCache(null);
		if (reinitResult.getStatus() == PluginResult.Status.OK.ordinal())
		{
			// The pinned list, the whole files directory and the crypto key are cleared. The
			// computed paths and isPluginInitialized keep their values.
			myPinnedTasks.clear();
			// Delete the local storage directories
			File localDir = new File(this.cordova.getActivity().getFilesDir().getAbsolutePath());
			deleteRecursive(localDir);

			// Clear the simple crypto helper key
			SimpleCryptoHelper.clearKey(this.cordova.getActivity());

			return new PluginResult(PluginResult.Status.OK, "All offline data deleted.");
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to delete task directories.");
	}

	/**
	 * Depth-first, so children are removed before their directory, because File.delete removes
	 * only empty directories. Individual delete failures are ignored.
	 */
	void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory != null)
		{
			if (fileOrDirectory.isDirectory())
			{
				File[] children = fileOrDirectory.listFiles();
				for (File child : children)
				{
					deleteRecursive(child);
				}
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * Save attachment to Docs
	 */
	private void saveAttachmentToDocs(final JSONArray args, final CallbackContext callbackContext)
	{
		// Downloads one attachment on a new thread. args hold, in order: localPath, relativePath,
		// taskId, fileUrl, cookie string, content type, orgLocalPath and tempFileName. Both local
		// paths must lie under the files directory. The metadata is sent twice before the download
		// starts, and an HTTP 200 body is written to localPath and then moved to orgLocalPath.
		final Thread t = new Thread()
		{
			public void run()
			{
				HttpGet httpGet = null;
				String localPath;
				PluginResult result = null;
				try
				{
					localPath = args.getString(0);
					String relativePath = args.getString(1);
					String taskId = args.getString(2);
					String fileUrl = args.getString(3);
					String cookieString = args.getString(4);
					String contentType = args.getString(5);
					String orgLocalPath = args.getString(6);
					String tempFileName = args.getString(7);

					File filesDir = cordova.getActivity().getFilesDir();
					if (!isInsideDir(filesDir, new File(localPath)) || !isInsideDir(filesDir, new File(orgLocalPath)))
					{
						throw new IOException("Invalid file path: " + localPath);
					}

					// Send Result to update the labels
					JSONObject params = new JSONObject();
					params.put("path", relativePath);
					// The name is the last path segment, e.g. a/b/c.pdf gives c.pdf; with no
					// separator, the whole string is used.
					params.put("name", relativePath.substring(relativePath.lastIndexOf(File.separator) + 1, relativePath.length()));
					params.put("taskid", taskId);
					params.put("url", fileUrl);
					params.put("orgLocalPath", orgLocalPath);
					params.put("tempFileName", tempFileName);
					// Both are kept open, so that a later download error still reaches the caller.
					PluginResult labels = new PluginResult(PluginResult.Status.OK, params);
					labels.setKeepCallback(true);
					callbackContext.sendPluginResult(labels);
					PluginResult update = new PluginResult(PluginResult.Status.OK, new JSONObject().put("attachmentMetaData", params));
					update.setKeepCallback(true);
					callbackContext.sendPluginResult(update);

					try
					{
						httpGet = new HttpGet(fileUrl);
					} catch (IllegalArgumentException e)
					{
						throw new IOException("Invalid file URL: " + fileUrl);
					}

					// The caller's cookie string is sent unchanged, and Accept carries the
					// expected content type.
					httpGet.setHeader("Accept", contentType);
					httpGet.setHeader("Cookie", cookieString);
					DefaultHttpClient client = null;
					try
					{
						HttpParams httpParameters = new BasicHttpParams();

						// Without these limits a stalled server could hold the worker thread
						// indefinitely.
						HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);

						HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);

						// set parameter
						HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

						client = new DefaultHttpClient(httpParameters);
						HttpResponse httpResponse = client.execute(httpGet);

						// Any status other than 200 becomes an IOException and an ERROR reply.
						if (httpResponse.getStatusLine().getStatusCode() == 200)
						{
							InputStream is = httpResponse.getEntity().getContent();
							File curFile = new File(localPath);
							writeResponse(is, curFile);

							File alternateAttachment = new File(orgLocalPath);

							File pinnedFile = new File(localPath);
							// If a file already exists at orgLocalPath, the fresh download is
							// deleted and the existing file kept. Otherwise the download moves
							// there by rename, or by copy if the rename fails.
							if (pinnedFile.exists())
							{
								if (alternateAttachment.exists())
								{
									pinnedFile.delete();
								} else
								{
									// Parent folders are created first, because a rename into a
									// missing folder fails.
									alternateAttachment.getParentFile().mkdirs();
									boolean renamed = pinnedFile.renameTo(new File(orgLocalPath));
									if (!renamed)
									{
										// Fall back to copying when the rename fails
										alternateAttachment.createNewFile();
										try (InputStream in = new FileInputStream(pinnedFile); OutputStream out = new FileOutputStream(alternateAttachment))
										{
											byte[] buf = new byte[1024];
											int len;
											while ((len = in.read(buf)) > 0)
											{
												out.write(buf, 0, len);
											}
										}
									}
								}
							} else
							{
								// With nothing at localPath, an empty placeholder file is created
								// at orgLocalPath.
								alternateAttachment.getParentFile().mkdirs();
								alternateAttachment.createNewFile();
							}
						} else
						{
							throw new IOException("Server answered " + httpResponse.getStatusLine());
						}
					} catch (IOException e)
					{
						result = new PluginResult(PluginResult.Status.ERROR, "Failed to upload attachment to the server.");
						callbackContext.sendPluginResult(result);
					} finally
					{
						if (client != null)
						{
							// The connection manager is shut down after every attempt, successful
							// or not, to release its connection.
							client.getConnectionManager().shutdown();
						}
					}
				} catch (JSONException | IOException e)
				{
					// Argument errors, path check failures and malformed URLs arrive here;
					// download failures are answered by the inner catch, so each failure sends a
					// single ERROR.
					result = new PluginResult(PluginResult.Status.ERROR, "Failed to upload attachment to the server.");
					callbackContext.sendPluginResult(result);
				}
			}
		};
		t.start();
	}

	/**
	 * Save file attachment map to docs
	 */
	private void saveFileAttachmentMapToDocs(JSONArray args, CallbackContext callbackContext)
	{
		try
		{
			// Writes args[0] unchanged as UTF-8 to <task>/fileAttachmentMap.json, replacing any
			// earlier map. An empty or literal "null" string, a path outside Documents or a bad
			// argument returns with no reply of its own.
			String attachmentsJSONString = args.getString(0);
			if (attachmentsJSONString == null || attachmentsJSONString.length() <= 0 || attachmentsJSONString.equals("null"))
			{
				return;
			}

			String taskId = args.getString(1);
			File file;
			FileOutputStream outputStream;
			try
			{
				String filePath = myAppDocsPath + "/" + taskId + "/fileAttachmentMap.json";
				file = new File(filePath);
				if (!isInsideDir(new File(myAppDocsPath), file))
				{
					return;
				}
				outputStream = new FileOutputStream(file);
				try
				{
					outputStream.write(attachmentsJSONString.getBytes("UTF-8"));
				} finally
				{
					outputStream.close();
				}

			} catch (IOException e)
			{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to save file attachment map."));
			}

		} catch (JSONException e)
		{
		}
	}

	/**
	 * Delete attachment
	 */
	private PluginResult deleteAttachment(JSONArray args)
	{
		try
		{
			String taskId = args.getString(0);
			String fileName = args.getString(1);
			// The target is <task>/attachment/<fileName>. ERROR covers a missing file as well as a
			// failed delete.
			File fileToDelete = new File(myAppDocsPath + "/" + taskId + "/attachment/" + fileName);
			if (isInsideDir(new File(myAppDocsPath), fileToDelete) && fileToDelete.exists() && Utils.deleteDirectory(fileToDelete))
			{
				return new PluginResult(PluginResult.Status.OK, "Successfully deleted task attachment.");
			}
		} catch (JSONException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to delete task attachment.");
	}

	/**
	 * Save Thumbnail to Docs
	 */
	private void saveThumbnailToDocs(final JSONArray args, final CallbackContext callbackContext)
	{
		// Downloads one thumbnail on a new thread. The urlId is claimed under the plugin lock
		// before downloading, so repeated or concurrent requests for the same id skip the work. A
		// failed download releases the id, and clearThumbnailUrlIdList releases them all.
		final Thread t = new Thread()
		{
			public void run()
			{
				HttpGet httpGet = null;
				try
				{
					String thumbnailUrl = args.getString(0);
					final String urlId = args.getString(1);
					synchronized (TaskPinPlugin.this)
					{
						if (thumbnailUrlIds == null)
						{
							thumbnailUrlIds = new ArrayList<String>();
						}

						// Skip thumbnails that were already requested
						if (thumbnailUrlIds.contains(urlId))
						{
							// A duplicate request returns without sending any reply.
							return;
						} else
						{
							thumbnailUrlIds.add(urlId);
						}
					}

					final String relativePath = args.getString(2);
					String taskId = args.getString(3);
					String cookieString = args.getString(4);

					// relativePath is appended to the Documents path with no separator, so it must
					// begin with one, e.g. /task1/thumbs/a.jpg.
					if (!isInsideDir(new File(myAppDocsPath), new File(myAppDocsPath + relativePath)))
					{
						return;
					}

					try
					{
						httpGet = new HttpGet(thumbnailUrl);
					} catch (IllegalArgumentException e)
					{
						throw new IOException("Invalid file URL: " + thumbnailUrl);
					}

					httpGet.setHeader("Accept", "image/jpeg");
					httpGet.setHeader("Cookie", cookieString);
					DefaultHttpClient client = null;
					try
					{
						HttpParams httpParameters = new BasicHttpParams();

						HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);

						HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);

						// set parameter
						HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

						client = new DefaultHttpClient(httpParameters);
						HttpResponse httpResponse = client.execute(httpGet);

						if (httpResponse.getStatusLine().getStatusCode() == 200)
						{
							InputStream is = httpResponse.getEntity().getContent();
							File curFile = new File(myAppDocsPath + relativePath);
							File parentDirectory = new File(curFile.getParent());
							if (!parentDirectory.exists())
							{
								// Parent folders are created on demand, since writeResponse opens
								// the file directly.
								parentDirectory.mkdirs();
							}
							writeResponse(is, curFile);
							String fileName = curFile.getName();
							// Only the last extension is removed, e.g. thumb.small.jpg gives
							// thumb.small.
							String name = fileName.substring(0, fileName.lastIndexOf("."));
							JSONObject params = new JSONObject();
							params.put("type", "thumbnail");
							params.put("url", thumbnailUrl);
							params.put("urlid", urlId);
							params.put("path", relativePath);
							params.put("name", name);

							// There are two replies: a kept-open OK carrying the thumbnail info,
							// then sendUpdate wraps the same info as {thumbnails: ...} and closes
							// the callback.
							PluginResult result = new PluginResult(PluginResult.Status.OK, params);
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
							sendUpdate(new JSONObject().put("thumbnails", params), callbackContext);
						} else
						{
							throw new IOException("Server answered " + httpResponse.getStatusLine());
						}
					} catch (IOException e)
					{
						// Dropped from the list, so that the thumbnail is asked for again.
						synchronized (TaskPinPlugin.this)
						{
							thumbnailUrlIds.remove(urlId);
						}
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to download thumbnail."));
					} finally
					{
						if (client != null)
						{
							client.getConnectionManager().shutdown();
						}
					}
				} catch (JSONException | IOException e)
				{
					// This covers failures before the download starts, such as bad arguments or
					// URLs; a path outside Documents returns earlier without a reply.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to download thumbnail."));
				}
			}
		};
		t.start();
	}

	/**
	 * Delete thumbnails from Docs
	 */
	private PluginResult deleteThumbnailFromDocs(JSONArray args)
	{
		try
		{
			String thumbnailToDelete = args.getString(0);
			// The argument is appended directly to the Documents path, like relativePath in
			// saveThumbnailToDocs, so it is expected to begin with a separator.
			File fileToDelete = new File(myAppDocsPath + thumbnailToDelete);
			if (isInsideDir(new File(myAppDocsPath), fileToDelete) && fileToDelete.exists() && Utils.deleteDirectory(fileToDelete))
			{
				return new PluginResult(PluginResult.Status.OK, "Successfully deleted task attachment.");
			}
		} catch (JSONException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to delete task attachment.");
	}

	/**
	 * Clear thumbnailUrlId
	 */
	private synchronized PluginResult clearThumbnailUrlIdList(JSONArray args)
	{

		// This runs under the same lock the download threads hold when they claim or release an
		// id, so clearing cannot interleave with either.
		if (thumbnailUrlIds != null)
		{
			this.thumbnailUrlIds.clear();
		}
		return new PluginResult(PluginResult.Status.OK, "Removed thumbnailUrl");
	}

	/**
	 * Get pinned taskid list
	 */
	private PluginResult getPinnedTasks(JSONArray args)
	{
		// The array lists the ids in the order they were added.
		JSONArray tasksArray = new JSONArray(myPinnedTasks);
		return new PluginResult(PluginResult.Status.OK, tasksArray);
	}

	/**
	 * Get form.json path
	 */
	private PluginResult getFormDomFileName(JSONArray args)
	{
		try
		{
			String taskId = args.getString(0);
			File formFile = new File(myAppDocsPath + "/" + taskId + "/form.json");
			// Only the path is built; whether form.json exists is not checked.
			return new PluginResult(PluginResult.Status.OK, formFile.getPath());
		} catch (JSONException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to get task form dom file path.");
	}

	/**
	 * Instantiate syncer
	 */
	private PluginResult instantiateSyncer(JSONArray args)
	{
		try
		{
			// Any running timer is cancelled first, so at most one schedule is active. "INF" turns
			// syncing off; otherwise args[0] is in seconds, e.g. "30" gives a 30000 ms first delay
			// and period.
			if (myBackgroundSyncer != null)
			{
				myBackgroundSyncer.cancel();
			}
			if (!args.getString(0).equals("INF"))
			{
				// Convert from seconds to milliseconds
				long syncTime = Long.parseLong(args.getString(0)) * 1000;
				// A cancelled Timer cannot be scheduled again, so a new one is created each time.
				myBackgroundSyncer = new Timer();
				myBackgroundSyncer.scheduleAtFixedRate(new SyncTask(), syncTime, syncTime);
			}
			return new PluginResult(PluginResult.Status.OK, "Configured the syncer thread.");
		} catch (JSONException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to instantiate the syncer thread.");
	}

	/**
	 * Stop timer
	 */
	private PluginResult stopTimer(JSONArray args)
	{
		if (myBackgroundSyncer != null)
		{
			myBackgroundSyncer.cancel();
			// Setting the field to null tells updateSyncTime that no timer is scheduled.
			myBackgroundSyncer = null;
		}
		return new PluginResult(PluginResult.Status.OK, "Stopped the timer thread.");
	}

	/**
	 * Update timer
	 */
	private PluginResult updateSyncTime(JSONArray args)
	{
		try
		{
			// The new interval is applied only when a timer already exists. When none exists, or
			// for "INF", the old timer is just cancelled and the field still refers to it.
			if (myBackgroundSyncer != null)
			{
				myBackgroundSyncer.cancel();
			}
			if (!args.getString(0).equals("INF"))
			{
				// Convert from seconds to milliseconds
				long syncTime = Long.parseLong(args.getString(0)) * 1000;
				if (myBackgroundSyncer != null)
				{
					myBackgroundSyncer.cancel();
					myBackgroundSyncer = new Timer();
					myBackgroundSyncer.scheduleAtFixedRate(new SyncTask(), syncTime, syncTime);
				}
			}
			return new PluginResult(PluginResult.Status.OK, "Updated the syncer thread.");
		} catch (JSONException e)
		{
		}
		return new PluginResult(PluginResult.Status.ERROR, "Failed to update the syncer thread.");
	}

	class SyncTask extends TimerTask
	{
		/**
		 * Runs on the Timer's own thread at each tick and has the web view call the JavaScript
		 * sync handler.
		 */
		public void run()
		{
			webView.sendJavascript("window.plugins.TaskPinPlugin.syncCallback();");
		}
	}

	/**
	 * Writes a downloaded body into the file, and closes both, also when the copy fails.
	 */
	private static void writeResponse(InputStream is, File file) throws IOException
	{
		// Mode "rw" creates the file when it is missing, and writing starts at its first byte.
		RandomAccessFile rFile = new RandomAccessFile(file, "rw");
		try
		{
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0)
			{
				rFile.write(buffer, 0, len);
			}
		} finally
		{
			rFile.close();
			is.close();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, against the base plus a
	 * separator. So the base itself and siblings such as Documents2 fail, and Documents/../x,
	 * which resolves outside, fails too. A resolution error also counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e)
		{
			return false;
		}
	}

	final void sendUpdate(JSONObject info, CallbackContext callbackContext)
	{
		// This reply closes the callback; a null context sends nothing.
		if (callbackContext != null)
		{
			PluginResult result = new PluginResult(PluginResult.Status.OK, info);
			result.setKeepCallback(false);
			callbackContext.sendPluginResult(result);
		}
	}
}
