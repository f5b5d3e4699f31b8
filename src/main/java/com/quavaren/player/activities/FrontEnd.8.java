package com.quavaren.player.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.objects.Misc;
import com.quavaren.player.objects.StatVars;
import com.quavaren.player.underthehood.FileManipulator;
import com.quavaren.player.underthehood.InfinityDownload;
import com.quavaren.player.underthehood.Statistics;
import com.quavaren.player.underthehood.Storage;
import com.zennevel.reader.R;
import java.io.File;
import java.util.Random;

public class FrontEnd extends Activity
{
	private int				versionCode;
	private String			appUser;

	public OnMiscEvents		onMiscEvents;
	private int				uniqueId;
	private int				userExpirienceCurrent;
	private int				userExpirienceAllCandidates;
	private long			userExpirienceStart;
	private Misc.OutInt		userExpirienceActualBytes;
	private int				userExpirienceCounter;
	private Publications	publications;
	private LoginSites		loginSites;

	private int				downloadAllProgress;
	private Thread			downloadAllThread;
		
	int unsuccessfulDownloadCount;


	boolean 		deviceIsOnline;
    boolean			downloadOfflineIsRunning;
    private boolean	cancelDownloadAll;
    private ProgressDialog	progressDownloadDialog;
    
    private Handler			progressHandler;
    final Handler mainHandler = new Handler();

    final Runnable runUpdateProgressDownloadDialog = new Runnable() 
	{
        public void run() 
        {
        	progressDownloadDialog.setProgress(downloadAllProgress);
        }
    };
	
	
    public interface OnMiscEvents
	{
		void	onXMLPackegaParsed			(int errCode);
		void	onPublicationDownloadEnd	(int id, int version);
		void	onDownloadAllEnd			();
		void	onDownloadAllSkipped		();
		void	onSilentLoginFinished		(boolean bAuthenticated);
		void	onFrontEndReady				();
		void	onInitalizationCompleted	();
		void	onNewVersionCheckFinished	();
		void	onNewCategoryDataLoaded		(String categoryId);
		void	onGooglePlayQueryInventoryCompleted();
		void	onStoresQueryInventoriesCompleted();
		void	onIntroClosed				();
		void	onLandingPageClosed			();
		void	onMandatoryInitComplete		();
		void	onNotificationsConsentFinished();
		void	onNotificationsSettings		();
		void	onStoragePermissionsCompleted();
	}

	/**
	 * Downloads every publication matching the filter on a background thread and shows a
	 * horizontal progress dialog whose maximum is the number of candidates. With onlyNew set,
	 * publications whose lastVersionDownloaded is already true are skipped. Publications with
	 * status 3 or 200 are never candidates.
	 */
	private void downloadAllPublications(final boolean onlyNew)
	{
		Log.d("Reader5", "FrontEnd.Download All request started (downloadOnlyModified="+onlyNew+")");
		
		progressDownloadDialog = null;
		progressDownloadDialog = new ProgressDialog(FrontEnd.this, R.style.AlertDialog);
		progressDownloadDialog.setMessage(getResString (R.string.download_all_message_start));
		progressDownloadDialog.setTitle(getResString (R.string.download_all_title));
		progressDownloadDialog.setIcon(getReducedAppIcon());
		progressDownloadDialog.setMessage(getResString (R.string.download_all_message_start));
		progressDownloadDialog.getWindow().setGravity(Gravity.CENTER);
		progressDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 	// Progress Dialog Style Horizontal
		progressDownloadDialog.setProgress(0); 
		
		FileManipulator.terminate = false;

		int int_online_candidates = 0;
		
		// This count must use the same filter as the worker loop, or the dialog maximum will not
		// match the number of progress steps.
		if(!onlyNew)
		{
			for(int i=0; i < publications.data.length; i++)
			{
				if(
					(
						publications.data[i].status != 3 &&
						publications.data[i].status != 200)
				   )
				{
					int_online_candidates ++;
				}
			}
		}
		else
		{
			for(int i=0; i < publications.data.length; i++)
			{
				if(
						!publications.data[i].lastVersionDownloaded &&
						(
							publications.data[i].status != 3 &&
							publications.data[i].status != 200
						)
					)
					{
						int_online_candidates ++;
					}
			}
		}
		
		final InfinityDownload infinityDownloader  = new InfinityDownload();
		
	    progressDownloadDialog.setMax(int_online_candidates);
	    progressDownloadDialog.setProgress(0);	    
	    
	    progressDownloadDialog.setCancelable(false);
	    // The dialog can only be closed through this button because setCancelable(false) is set.
	    progressDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResString( R.string.cancel), new DialogInterface.OnClickListener() 
		{
             public void onClick(DialogInterface dialog, int which) 
             {
            	 Log.d("Reader5", "FrontEnd.progressDownloadDialog.Cancel");
            	 // FileManipulator.terminate is static and shared by all downloads. It is set back
            	 // to false 3 seconds later so that later downloads are not stopped by this
            	 // cancel.
            	 FileManipulator.terminate = true;
            	 
            	 cancelDownloadAll = true;
            	 
            	 if(infinityDownloader !=null)
            	 {
            		 infinityDownloader.setCanceled();
            	 }
            	 
  				progressDownloadDialog.setMessage(getResString( R.string.download_all_message_canceled));
  				progressDownloadDialog.cancel();
  				downloadOfflineIsRunning = false;
  				
  				mainHandler.postDelayed(new Runnable() 
  				{
					@Override
					public void run() 
					{
						FileManipulator.terminate = false;
					}
				}, 3000);
            }
		});
	    
	    progressDownloadDialog.show();
	    
		cancelDownloadAll = false;
		downloadOfflineIsRunning = true;
		downloadAllProgress = 0;
		
		// The same OutInt is reused across runs and reset here, so the total read at the end
		// covers only this run.
		if(userExpirienceActualBytes ==null)
			userExpirienceActualBytes = new Misc.OutInt();
		
		userExpirienceActualBytes.set(0);
		userExpirienceStart = SystemClock.uptimeMillis();
		userExpirienceCounter = 0;
		unsuccessfulDownloadCount = 0;
		userExpirienceAllCandidates = int_online_candidates;
		userExpirienceCurrent = 0;	
		
	
	    // Create new download thread
		downloadAllThread = new Thread(new Runnable()
		{	
        	@Override public void run()
        	{		
				int i, j;

		    	ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				// Devices with a memory class under 72 MB skip the 100 ms pause between pages.
				// Under 64 MB, FileManipulator is also told the device is extremely low on memory.
				final boolean lowRAMDevice = am.getMemoryClass() < 72;
				
				FileManipulator.extremelyLowMemoryDevice = am.getMemoryClass() < 64;
				
				for(i=0; i < publications.data.length; i++)
	        	{
					// Cancel is checked between publications and in every inner loop, so a
					// publication already in progress stops at its next resource.
					if(cancelDownloadAll)
					{
						Log.w("Reader5", "FrontEnd.Download canceled by the user.");
						break;
					}

					if(
						(
							(
								publications.data[i].status != 3 &&
								publications.data[i].status != 200
							) && 
							(!onlyNew || !publications.data[i].lastVersionDownloaded)
						)
					  )
					{
						int publicationId = publications.data[i].id;
						int pubVersion = publications.data[i].version;
						userExpirienceCurrent ++;
						Log.i("Reader5", "FrontEnd.Downloading " + userExpirienceCurrent + " of " + userExpirienceAllCandidates);
						
						// Type 2 publications go entirely through InfinityDownload. Any nonzero
						// result counts as a failure, but the progress step and end event still
						// happen.
						if(publications.data[i].type == 2)
						{
							if(infinityDownloader.download(publicationId, publications.data[i].downloadHTML, userExpirienceActualBytes) != 0)
								unsuccessfulDownloadCount ++;
							
							++downloadAllProgress;
							progressHandler.post(runUpdateProgressDownloadDialog);
							onMiscEvents.onPublicationDownloadEnd(publicationId, pubVersion);
							
							continue;
						}
						
						/* ---------- INIT ---------- */
						
						StatVars sv = new StatVars();

						int pub_pageCount = publications.data[i].pageCount;
						String pub_name = publications.data[i].name;
						String pub_project = publications.data[i].project;
						boolean pub_firestorm = publications.data[i].firestorm;

					 	Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " " + pub_name + " ...");
						

						/* ---------- XML ---------- */
						// prepare for parse XML
						Interactive interactive = new Interactive(pub_pageCount);
				        Links links = new Links(pub_pageCount);
						String[] pages = new String[pub_pageCount];
						String[] normalPages = new String[pub_pageCount];

						boolean isFree = publications.data[i].freeToOpen();

		    			// Paid, unauthenticated publications are only handled while online. Their
		    			// cached XML is deleted first so it will be fetched again.
		    			if(!isFree && !publications.data[i].authenticated && (deviceIsOnline))
		    			{
		    				String pubXMLFileName = fileNamePublicationXML(publications.data[i].id);
		    				File file = new File(pubXMLFileName);
		    				file.delete();
		    				
		    				int loginsite_index = loginSites.index.indexOf(publications.data[i].login);
		    				
		    				int auth_result = -1;
		    				// If the login site is not in the index, the download goes ahead
		    				// without authentication. If the site is known but has no header,
		    				// auth_result stays -1 and the publication is skipped.
		    				if (loginsite_index != -1 )
		    				{
		    					if(loginSites.data.get(loginsite_index).header != null)
		    					{
		    						auth_result = authenticateItem(i,null,null,loginSites.data.get(loginsite_index).header);
		    					}

		    					if(auth_result!=0)
		    					{
									Log.d("Reader5", "FrontEnd.#" + publicationId + " authResult=" + auth_result);
									// Skipped publications still count as a progress step, so the
									// step total still reaches the dialog maximum.
									++downloadAllProgress;
									++unsuccessfulDownloadCount;
									continue;
		    					}

		    				}
		    				
		    			}
		    			
						if (publications.data[i].googleToken != null && !publications.data[i].xml.startsWith("inxml"))
						{	
							// The receipt is appended to the stored xml URL itself. For example,
							// token "abc" and id 42 append "googleplay_receipt=abc_gpeid42_".
							String add_params = "googleplay_receipt=";
							add_params = add_params 
									+ publications.data[i].googleToken 
									+ "_gpeid" 
									+ Integer.toString(publications.data[i].id)
									+ "_";
							publications.data[i].xml = Common.addUrlParam(publications.data[i].xml, add_params);
						} 
						
						String publicationXMLFullName = publications.data[i].xml;
						String publicationXMLFileName_local;
						// An xml value that starts with "inxml" is not downloaded here.
						if(!publicationXMLFullName.startsWith("inxml"))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " XML");
							// The publication XML is stored under the publication's own folder,
							// named by the md5 of "data.dump".
							publicationXMLFileName_local = Storage.appRootDirectory() + publicationId + "/" + Common.md5("data.dump");
							FileManipulator.downloadFromUrl (publicationXMLFullName, publicationXMLFileName_local, userExpirienceActualBytes);
						}

						++userExpirienceCounter;
						
						Integer normalWidth = 0, normalHeight = 0;
						String galleriesLocal;
						try 
						{
							/* --- XML PARSING --- */
							
							Log.i("Reader5", "FrontEnd.Parsing #" + publicationId + " XML");
					        // Output array filled by the parser. Element 0 replaces
					        // publicationXMLFullName as the base URL for pages and link icons.
					        // Element 1 is the base URL for gallery XML files.
					        String[] galleriesPaths = new String[2];
					        
					 		int parseResult = getAndParseEditionXML (publicationId, publicationXMLFullName, 
					 				pub_pageCount,pub_name, pub_project, links, galleriesPaths, interactive, pages, normalPages, normalWidth, normalHeight,sv,lowRAMDevice, false);
					 		

							// A nonzero parse result, or any exception while parsing, skips the
							// publication and counts it as failed.
							if(parseResult != 0)
							{
								Log.d("Reader5", "FrontEnd.#" + publicationId + " parseResult=" + parseResult);
								++downloadAllProgress;
								++unsuccessfulDownloadCount;
								continue;
							}

							galleriesLocal = galleriesPaths[1];
							publicationXMLFullName = galleriesPaths[0];
					
						} 
						catch (Exception e)
						{
							++downloadAllProgress;
							++unsuccessfulDownloadCount;
							final String msg = "FrontEnd.#" + publicationId + " ParseXML.Error: " + Common.formatException(e);
							Log.e("Reader5", msg);
							ErrorLog.add(msg);
							
							continue;
						}
						
						// Free publications report status 1 and user "*" to statistics. All others
						// report status 2 and the app user.
						String statUser;
						if(publications.data[i].freeToOpen())
						{
							sv.statusNumber = 1;
							statUser = "*";
						}	
						else
						{
							sv.statusNumber = 2;
							statUser = appUser;
						}
						
				    	/* --- statistics --- */
						
						String userAgentString = " ("+getResources().getString(R.string.app_name) +" " + versionCode + " " +statUser+") "
								+ Common.getUserAgentString(FrontEnd.this, getWindowManager().getDefaultDisplay()); 
						
						Statistics statistics = new Statistics(publicationId, uniqueId, userAgentString, sv, pub_firestorm);
						
					  	// The statistics action is 1 at the start of a publication, then 3 if
					  	// canceled or 5 when finished.
					  	statistics.actionDownload(1);
						
						
						/* ---------- PHOTO Galleries ---------- */
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Galleries XML");
						
						for(j=0; (!cancelDownloadAll) && (deviceIsOnline) && j< pub_pageCount; j++)
						{
				 			if (!interactive.page[j].isEmptyPhotoGallery())
							{

								for(int k=0; (!cancelDownloadAll) && k < interactive.page[j].photoGallery.length; k++)
								{
									// Gallery entries marked "inxml" are not downloaded, but they
									// still count toward userExpirienceCounter.
									if(!interactive.page[j].photoGallery[k].xmlPath.equals("inxml"))
									{
										FileManipulator.downloadFromUrl(
												galleriesLocal + interactive.page[j].photoGallery[k].xmlPath,
												Storage.appRootDirectory()  + publicationId + "/PhotoGallery/" + Common.md5( interactive.page[j].photoGallery[k].id + ".dump" ),
												userExpirienceActualBytes);
									}
									++userExpirienceCounter;
								}
								
							}
						}

						
						/* ---------- PAGE SCANS ---------- */
						
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Pages");

						for(j=1; (!cancelDownloadAll) && (deviceIsOnline) && (j<=pub_pageCount); j++)
						{
							// j is the 1-based page number passed to the downloader, while pages[]
							// is 0-based.
							String thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);
							
							String path = FileManipulator.downloadPageResourceForThread(thisPageUrl, publicationId, j, false, userExpirienceActualBytes);
							
							File checkFile = new File(path);
							// A stored page under 1000 bytes is treated as not a usable image.
							if(checkFile.exists() && (checkFile.length() < 1000))
							{
								if((normalWidth > 0) && (normalHeight > 0))
								{
									// use normal path
									Log.w("Reader5", "FrontEnd.Downloading #" + publicationId + " page("+j+").fallbackToNormalPageImage");							
									pages[j-1]=normalPages[j-1];
									thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);						
									FileManipulator.downloadPageResourceForThread(thisPageUrl, publicationId, j, false, userExpirienceActualBytes);							
									// The file is restored before decoding and processed again
									// after the scaled JPEG is saved. This keeps the stored format
									// the same as the other pages.
									FileManipulator.demanipulateFile_JPEG(path);

									Bitmap bitmap_source = BitmapFactory.decodeFile(path,null);
									bitmap_source = Bitmap.createScaledBitmap(bitmap_source, normalWidth,normalHeight, true);
									Common.saveJPEG(bitmap_source, path);

									FileManipulator.manipulateFile_JPEG(path);
								}
							}
							// Cleanup runs after each page so the pages do not build up memory.
							performCleanup();
							
							SystemClock.sleep(lowRAMDevice ? 0 : 100);
							++userExpirienceCounter;
						}
						
						
						/* ---------- ALTERNATIVE PAGES BG WITH LARGER RESOLUTION ---------- */
						
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " HD");
			
							
							for(j=1; (!cancelDownloadAll) && (deviceIsOnline) && (j<=pub_pageCount); j++)
							{
								performCleanup();
							
								String thisPageUrl=Player.constructPageURL(publicationXMLFullName, pages[j-1], pub_project, pub_name, pub_firestorm);
								FileManipulator.downloadHDPageResourceForThread(thisPageUrl, publicationId, j, true, userExpirienceActualBytes);
								performCleanup();
								SystemClock.sleep(lowRAMDevice ? 0 : 100);
								++userExpirienceCounter;
							}
						}

				 		/* ---------- Images in Photo Galleries ---------- */
						
							
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Image Galleries");
							
							for(int p=0; (!cancelDownloadAll) && (deviceIsOnline) && (p < pub_pageCount); p++)
							{
								if(interactive.page[p] != null && interactive.page[p].photoGallery != null)
								{			
									for(j = 0, sz = interactive.page[p].photoGallery.length; (j < sz) && (!cancelDownloadAll); j++)
									{
										if(interactive.page[p].photoGallery[j] != null)
										{												
											if(interactive.page[p].photoGallery[j].data != null)
											{
												if(interactive.page[p].photoGallery[j].data.images != null)
												{
													// Each image is fetched in three variants, 2, 1 and
													// 3, in that order. Each variant counts separately
													// toward userExpirienceCounter.
													for(int k = 0, sz1 = interactive.page[p].photoGallery[j].data.images.length; (k<sz1) && (!cancelDownloadAll); k++)
													{
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].img,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		k, 2, false, userExpirienceActualBytes);
						
														++userExpirienceCounter;
														
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].img,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		k, 1, false, userExpirienceActualBytes);
						
														++userExpirienceCounter;			
														
														FileManipulator.downloadPhotoGalleryResource
																		(interactive.page[p].photoGallery[j].data.images[k].img,
																		publicationId, interactive.page[p].photoGallery[j].id, 
																		k, 3, false, userExpirienceActualBytes);	
						
														++userExpirienceCounter;
													}
												}
											}	/* photoGallery[j].data != null */
										}	/* photoGallery[j] != null */
									}
								}	/* photoGallery != null */
							}	/* for pages */
						}	/* interactive != null */
						
				 		/* ---------- Images in Swipe Galleries ---------- */
						
						
						if((!cancelDownloadAll) && (interactive != null))
						{
						
						Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Swipe Galleries");
	
								
									for(int p=0; (!cancelDownloadAll) && (deviceIsOnline) && (p < pub_pageCount); p++)
									{
										if(interactive.page[p] != null && interactive.page[p].photoGallery != null)
										{			
											for(j = 0, sz = interactive.page[p].photoGallery.length; (j < sz) && (!cancelDownloadAll); j++)
											{
												if(interactive.page[p].photoGallery[j] != null)
												{												
													if(interactive.page[p].photoGallery[j].data != null)
													{
														if(interactive.page[p].photoGallery[j].data.images != null)
														{
															for(int k = 0, sz1 = interactive.page[p].photoGallery[j].data.images.length; (k<sz1) && (!cancelDownloadAll); k++)
															{												
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].img,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				k, 2, false, userExpirienceActualBytes);
								
																++userExpirienceCounter;
																
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].img,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				k, 1, false, userExpirienceActualBytes);
								
																++userExpirienceCounter;			
																
																FileManipulator.downloadPhotoGalleryResource
																				(interactive.page[p].photoGallery[j].data.images[k].img,
																				publicationId, interactive.page[p].photoGallery[j].id, 
																				k, 3, false, userExpirienceActualBytes);	
								
																++userExpirienceCounter;
															}
														}
													}	/* photoGallery[j].data != null */
												}	/* photoGallery[j] != null */
											}
										}	/* photoGallery != null */
									}	/* for pages */
								
								
						}
						
						/* ---------- Standalone Images ---------- */

							
						if((!cancelDownloadAll) && (interactive != null))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Pictures");
							
							for(int p = 0; p < pub_pageCount; p++)
							{
								if(!interactive.page[p].isEmptyPictures())
									for(j = 0;(!cancelDownloadAll) && (j < interactive.page[p].pictures.length); j++)
									{
										if (interactive.page[p].checkPicture(j))
										{								
											FileManipulator.downloadPictureResource(interactive.page[p].pictures[j].path, publicationId, interactive.page[p].pictures[j].id, false, userExpirienceActualBytes);
											++userExpirienceCounter;
										}
									}
							}
						}

						/* ---------- Text Boxes ---------- */
						
							
						if((!cancelDownloadAll) && (interactive != null))
						{						
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Text Boxes");
							
							for(int p=0; p < pub_pageCount; p++)
							{
									if(!interactive.page[p].isEmptyTextboxes())
									for(j=0;(!cancelDownloadAll) && (j < interactive.page[p].textboxes.length); j++)
									{
										if(!interactive.page[p].textboxes[j].path.equals("inxml"))
											FileManipulator.downloadOtherResource(interactive.page[p].textboxes[j].path, publicationId,
													interactive.page[p].textboxes[j].id,"textbox",pubVersion, true, userExpirienceActualBytes);
										++userExpirienceCounter;
									}
							}
						}
				 		/* ---------- Rectangular Links ---------- */
						
							
						if((!cancelDownloadAll)  && (links != null))
						{
						
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Links");
							
							for(int p=0; (!cancelDownloadAll) && (p < pub_pageCount); p++)
							{
								if(links.page[p] != null)
								{
									if(links.page[p].rectLinks != null)
									{											
										// Icon paths are relative. They are resolved against the
										// base URL returned by the parser.
										for(j = 0; (j < links.page[p].rectLinks.length) && (!cancelDownloadAll) ; j++)
										{
											if((links.page[p].rectLinks[j].style.icon.present) && (links.page[p].rectLinks[j].style.icon.path != null))
											{						
												FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].rectLinks[j].style.icon.path, publicationId, 
													 links.page[p].rectLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);
												
												++userExpirienceCounter;
											}
										}
									}
									
						 		/* ---------- Polygonal Links ---------- */
									
										if(links.page[p].polyLinks != null)
										{											
											for(j = 0; (j < links.page[p].polyLinks.length) && (!cancelDownloadAll); j++)
											{
												if((links.page[p].polyLinks[j].style.icon.present) && (links.page[p].polyLinks[j].style.icon.path != null))
												{
													FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].polyLinks[j].style.icon.path, publicationId, 
														 links.page[p].polyLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);
													
													++userExpirienceCounter;
												}
											}	
								
										}
										
								 		/* ---------- Shape Links ---------- */
										
										if(links.page[p].shapeLinks != null)
										{											
											for(j = 0; (j < links.page[p].shapeLinks.length) && (!cancelDownloadAll); j++)
											{
												if((links.page[p].shapeLinks[j].style.icon.present) && (links.page[p].shapeLinks[j].style.icon.path != null))
												{
													FileManipulator.downloadOtherResource(publicationXMLFullName + links.page[p].shapeLinks[j].style.icon.path, publicationId,
														 links.page[p].shapeLinks[j].id, "link", pubVersion, true, userExpirienceActualBytes);														
													++userExpirienceCounter;
												}
											}					
										}

						 			}
								}
							}
						
						/* ---------- VIDEOS ---------- */


						if((!cancelDownloadAll) && (Player.videoSourceIsDownload()) && (interactive != null))
						{							
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Videos");
							
							for(int p=0; p < pub_pageCount; p++)
							{					
								if(!interactive.page[p].isEmptyVideos())
								{
									// The preview image of a video is stored under the same id
									// with type "video".
									for(j = 0; (j < interactive.page[p].videos.length) && (!cancelDownloadAll); j++)
									{											
										FileManipulator.downloadLargeFile(interactive.page[p].videos[j].path, publicationId, 
											interactive.page[p].videos[j].id, "video", pubVersion, true, userExpirienceActualBytes);

										++userExpirienceCounter;

										if(interactive.page[p].videos[j].image != null)
										{
											FileManipulator.downloadOtherResource(interactive.page[p].videos[j].image, publicationId, 
													interactive.page[p].videos[j].id, "video", pubVersion, true, userExpirienceActualBytes);
											
											++userExpirienceCounter;
										}	
									}
								}
							}
						}
						
						/* ---------- AUDIOS ---------- */

							
						if((!cancelDownloadAll) && (Player.audioSourceIsDownload()) && (interactive != null))
						{							
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Audios");
							
							for(int p=0; p < pub_pageCount; p++)
							{					
								if(!interactive.page[p].isEmptyAudios())
								{
									for(j = 0; (j <  interactive.page[p].audios.length) && (!cancelDownloadAll) ; j++)
									{										
										FileManipulator.downloadLargeFile(interactive.page[p].audios[j].path, publicationId, 
												interactive.page[p].audios[j].id, "audio", pubVersion, true, userExpirienceActualBytes);
										++userExpirienceCounter;
									}
								}
							}
						}
						
						/* ---------- TEXT ---------- */
						
							
						if((!cancelDownloadAll))
						{
							Log.i("Reader5", "FrontEnd.Downloading #" + publicationId + " Text");
							
							Random r= new Random();
							// nextInt() can be negative, so rnd falls between -63999999 and
							// 63999999.
							String rString = Integer.toString(r.nextInt()%64000000);
							
							String temp = "https://cdn-ssl.reader.example/requests/s_xml_ipad.asp?rnd="+rString+"&eid="+publicationId;
							FileManipulator.downloadOtherResource(temp, publicationId, 
									 0, "raw", pubVersion, true, userExpirienceActualBytes);			
							++userExpirienceCounter;
						}

					  	statistics.actionDownload(cancelDownloadAll ? 3 : 5);
						
						++downloadAllProgress;
						progressHandler.post(runUpdateProgressDownloadDialog);
						// This callback runs on the worker thread, not on the UI thread. Listeners
						// must not touch views directly.
						onMiscEvents.onPublicationDownloadEnd(publicationId, pubVersion);
						if(statistics !=null)
						{
							statistics.terminate();
						}
					}
	        	}
				
				// Worked example: 52428800 bytes in 20 s gives 50.00 MB and
				// (52428800*8/1048576)/20 = 20.00 Mbps. If elapsedSecs is 0, float division gives
				// Infinity or NaN and does not throw.
				float elapsedSecs = (SystemClock.uptimeMillis() - userExpirienceStart) / 1000.0f;
				
				float bytes = (float) userExpirienceActualBytes.get();
				float bytesMB = bytes / 1048576.0f;
				float speedMb = ((bytes * 8) / 1048576.0f) / elapsedSecs;

				Log.d("Reader5", "FrontEnd.Download request completed. Total: " 
						+ String.format("%.2f", bytesMB) + " MB" + ". Speed: " + String.format("%.2f", speedMb) + " Mbps.");
				if(unsuccessfulDownloadCount > 0)
					Log.d("Reader5", "FrontEnd.Unsuccessfull download tries: " + unsuccessfulDownloadCount);
				
				updateDownloadStatusOfPublications();
					
				// onDownloadAllEnd is posted to progressHandler, unlike the per-publication
				// callback.
				progressHandler.post(new Runnable()
				{
					@Override public void run()
					{
						onMiscEvents.onDownloadAllEnd();								
					}
				});
				
				// Clearing this flag also stops the message-refresh thread started below.
				downloadOfflineIsRunning = false;
			}
        }, "***downloadAllPublications");

		downloadAllThread.setPriority(Thread.MIN_PRIORITY);
		downloadAllThread.start();
		
		if(progressHandler == null)
			progressHandler = new Handler();

		
		// Refreshes the dialog message every 200 ms until the download finishes or is canceled.
		Thread t = new Thread( new Runnable() 
		{
	        public void run() 
	        {
	        	while(downloadOfflineIsRunning && !cancelDownloadAll)
	        	{
	        		progressHandler.post(runUpdateProgressDownloadDialogMsg);
	        		
	        	    SystemClock.sleep(200);
	        	}
	        }   
		}, "***UserExpirience");
	    t.setPriority(Thread.MIN_PRIORITY);
	    t.start();
	}

	public void setOnMiscEvents(OnMiscEvents onMiscEvents)
	{
		this.onMiscEvents = onMiscEvents;
	}
		
	/**
	 * Any failure here is ignored, including getRingtone returning null when no notification sound
	 * is available.
	 */
	private void playTaskCompletedSound()
	{
		try 
		{
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		    r.play();
		} 
		catch (Exception e) 
		{
		}	
	}
	
}
