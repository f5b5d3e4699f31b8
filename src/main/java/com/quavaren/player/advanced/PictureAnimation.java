package com.quavaren.player.advanced;

import android.annotation.SuppressLint;

import com.quavaren.player.activities.Player;
import com.quavaren.player.auxiliary.Common;

import de.congrace.exp4j.ExpressionBuilder;
import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint is silenced for the locale-less toLowerCase in getInterpolator.
 */
@SuppressLint("DefaultLocale")
public class PictureAnimation {

	//Interpolators
	public static final int INTERPOLATOR_LINEAR = 1;
	public static final int INTERPOLATOR_DECELERATE = 2;  //easeout
	public static final int INTERPOLATOR_ACCELERATE = 3;  //easein
	public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 4;
	/**
	 * Must equal the number of names in initInterpolatorList.
	 */
	private static final int INTERPOLATOR_COUNT = 4;

	public static final int INTERPOLATOR_DEFAULT = INTERPOLATOR_DECELERATE;  //easeout is a default

	//Special Offsets
	public static final int FLAG_OFFSET_NO = -1;
	public static final int FLAG_OFFSET_YES = 0;

	//play all animations on one page
	public static final int PLAY_ALL = -11;

	//Parameters
	private static final int ANIM_CMD_UNKNOWN = 0;  //Unknown command or value of parameter
	private static final int ANIM_CMD_DELAY = 1;    //Delay in seconds
	private static final int ANIM_CMD_XCENTER = 2;  //Object's center on X
	private static final int ANIM_CMD_YCENTER = 3;  //Object's center on Y
	private static final int ANIM_CMD_TIME = 4;     //Time in seconds
	private static final int ANIM_CMD_XTO = 5;      //X destination
	private static final int ANIM_CMD_YTO = 6;      //Y destination
	private static final int ANIM_CMD_ZOOMFROM = 7; //Zoom, source
	private static final int ANIM_CMD_ZOOMTO = 8;   //Zoom, destination
	private static final int ANIM_CMD_XFROM = 9;    //X source
	private static final int ANIM_CMD_YFROM = 10;   //Y source
	private static final int ANIM_CMD_ROTATEFROM = 11; //Rotate, source
	private static final int ANIM_CMD_ROTATETO = 12;   //Rotate, destination
	private static final int ANIM_CMD_ALPHAFROM = 13;  //Alpha channel, source
	private static final int ANIM_CMD_ALPHATO = 14;    //Alpha channel, destination
	private static final int ANIM_CMD_ANIMTYPE = 15;   //Animation types
	private static final int ANIM_CMD_PAUSE = 16;      //Pause flag
	private static final int ANIM_CMD_GOTO = 17;       //Go to animation timeline place, e.g., "goto=1,5,hide" (step,pic,hide) or "1,5" (step,pic).
	private static final int ANIM_CMD_ALPHASET = 18;   //Applies the value of alpha immediately
	private static final int ANIM_CMD_RUN = 19;        //Runs some functions
	private static final int ANIM_CMD_STOP = 20;       //Stops animation (to cancel previous animations)
	private static final int ANIM_CMD_XSET = 21;       //Applies the position immediately by X
	private static final int ANIM_CMD_YSET = 22;       //Applies the position immediately by Y
	private static final int ANIM_CMD_VISIBLESET = 23; //Applies visibility of the object immediately
	private static final int ANIM_CMD_INITVALUES = 24; //Applies all values immediately
	private static final int ANIM_CMD_GOTOPAGE = 25;   //Go to another page
	private static final int ANIM_CMD_MOVEONTOP = 26;  //Move this picture on top of others
	private static final int ANIM_CMD_HIDE = 27;       //Calls the hide animation from the show animation
	private static final int ANIM_CMD_ROTATESET = 28;  //Applies the rotation immediately
	private static final int ANIM_CMD_ZOOMSET = 29;    //Applies the zoom immediately
	private static final int ANIM_CMD_XMASKFROM = 30;  //Mask source by X
	private static final int ANIM_CMD_XMASKTO = 31;    //Mask destination by X
	private static final int ANIM_CMD_XMASKSET = 32;   //Mask set by X
	private static final int ANIM_CMD_YMASKFROM = 33;  //Mask source by Y
	private static final int ANIM_CMD_YMASKTO = 34;    //Mask destination by Y
	private static final int ANIM_CMD_YMASKSET = 35;   //Mask set by Y

	/**
	 * Must equal the number of names added in initCommandList.
	 */
	private static final int COMMAND_COUNT = 35;       //Amount of possible animation commands (except "unknown")





	//List of possible command names, the command code is index + 1
	private static List<String> commands;

	//List of possible interpolators
	private static List<String> interpolators;

	/**
	 * Must run before any parsing, because getCommand and getInterpolator read these lists.
	 */
	public static void init()
	{
		//Fill list of command names
		initCommandList();
		//Fill list of interpolators
		initInterpolatorList();
	}

	private static void initCommandList()
	{
		// The capacity is only a size hint. The list order alone defines the command codes.
		commands = new ArrayList<String>(COMMAND_COUNT);
		commands.add("delay");        //0
		commands.add("xcenter");    //1
		commands.add("ycenter");    //2
		commands.add("time");        //3
		commands.add("xto");        //4
		commands.add("yto");        //5
		commands.add("zoomfrom"); //6
		commands.add("zoomto");    //7
		commands.add("xfrom");        //8
		commands.add("yfrom");        //9
		commands.add("rotatefrom");   //10
		commands.add("rotateto");     //11
		commands.add("alphafrom");    //12
		commands.add("alphato");      //13
		commands.add("animtype");     //14
		commands.add("pause");        //15
		commands.add("goto");                //16
		commands.add("alphaset");            //17
		commands.add("run");                 //18
		commands.add("stop");                //19
		commands.add("xset");                //20
		commands.add("yset");               //21
		commands.add("visibleset");         //22
		commands.add("initvalues");         //23
		commands.add("gotopage");                                //24
		commands.add("moveontop");                                //25
		commands.add("hide");                                    //26
		commands.add("rotateset");                                //27
		commands.add("zoomset");                                //28
		commands.add("xmaskfrom");                                //29
		commands.add("xmaskto");                                //30
		commands.add("xmaskset");                                //31
		commands.add("ymaskfrom");                                //32
		commands.add("ymaskto");                                //33
		commands.add("ymaskset");                                //34
	}

	//returns index of command +1, 0 - uncknown command
	private static int getCommand(String name)
	{
		// indexOf returns -1 for an unknown name, so the result is 0 = ANIM_CMD_UNKNOWN. For
		// example "time" sits at index 3 and gives 4 = ANIM_CMD_TIME. Matching is case-sensitive,
		// and the list order must follow the ANIM_CMD_* values.
		return commands.indexOf(name) + 1;
	}

	//Interpolators list
	private static void initInterpolatorList()
	{
		// The order must match INTERPOLATOR_LINEAR..INTERPOLATOR_ACCELERATE_DECELERATE.
		interpolators = new ArrayList<String>(INTERPOLATOR_COUNT);
		interpolators.add("linear");  		    //1
		interpolators.add("easeout");           //2
		interpolators.add("easein");            //3
		interpolators.add("easeineaseout");     //4
	}

	//returns index of interpolator +1, 0 - uncknown interpolator
	private static int getInterpolator(String name)
	{
		// Unlike command names, interpolator names are matched after lower-casing. For example
		// "EaseIn" gives index 2 + 1 = 3 = INTERPOLATOR_ACCELERATE.
		return interpolators.indexOf(name.toLowerCase()) + 1;
	}

	//==========================================================================================
	//=== IMPLEMENTATION ==============================

	public static void objGoAnim(boolean wait, boolean fast, int picId, int stepno, String type,
								 int pageNumber, boolean alone, int pageEnd, boolean noheader, boolean showparent, boolean disableAnim)
	{
		int pageIdx = pageNumber-1;  //Index of the page in arrays
		int elemIdx;  //Index of the picture element
		int idx;      //Index of the picture component in the array of view components
		List<Integer> hide = new ArrayList<Integer>();  //pictures which were not ready and are animated later
		List<Integer> hiddenIds = new ArrayList<Integer>();
		int j;
		int fixIdx;

		//--- Single picture animation ---------------------------------
		if (picId > 0)    //Single picture in value
		{
			// Types other than "show" and "hide" do nothing.
			if (type.equals("show"))
			{
				idx = Player.interactive.page[pageIdx].getIndexofPicture(picId);
				clearAnimations(picId, alone, noheader);  //clear all animations

				if (!isViewAdded(pageNumber, picId)) addView(pageNumber, picId, Player.interactive.page[pageIdx].pictures[idx].order);  //Add view in if it isn't added yet

				elemIdx = getElementIndex(picId);  //Index of view component
				checkAnimationString(pageIdx, idx, type); //If the string is empty, add a default animation

				waitUntilImageIsLoaded(pageNumber, picId); //Wait until image is loaded

				parseAndCreateAnimation(picId, idx, elemIdx, pageIdx, Player.interactive.page[pageIdx].pictures[idx].animShow,
										stepno, "show");  //Create animation object

				// The animation object is still built when disableAnim is set. Only the start is
				// skipped.
				if (!disableAnim) Player.startPictureAnimation(picId);  //Start the animation

			} else {
				if (type.equals("hide"))
				{

					if (isViewAdded(pageNumber, picId))  //Hide only if the picture is attached
					{

						idx = Player.interactive.page[pageIdx].getIndexofPicture(picId);  //Index of picture in the page object

						clearAnimations(picId, alone, noheader);  //clear all animations

						if (!isViewAdded(pageNumber, picId)) addView(pageNumber, picId, Player.interactive.page[pageIdx].pictures[idx].order);  //Add view in if it isn't added yet
						elemIdx = getElementIndex(picId);  //Index of view component
						checkAnimationString(pageIdx, idx, type); //If the string is empty, add a default animation

						waitUntilImageIsLoaded(pageNumber, picId); //Wait until image is loaded

						parseAndCreateAnimation(picId, idx, elemIdx, pageIdx, Player.interactive.page[pageIdx].pictures[idx].animHide,
												stepno, "hide");  //Create animation object
						if (!disableAnim) Player.startPictureAnimation(picId);  //Start the animation
					}
				}
			}

			//--- Animation for all pictures on the page --------------------
		} else {
			// Any other picId that is zero or negative, and any PLAY_ALL request whose type is not
			// "show", does nothing.
			if (picId == PLAY_ALL)  //Animation on page
			{
				if (type.equals("show")) { //Show all images on the page

					int n;

					// pageEnd is an exclusive array index. With pageNumber 3 and pageEnd 4, only
					// page index 2 is processed.
					for (int page=pageIdx; page < pageEnd; page++)
					{

						//Check if we need at all to show animations on this page
						if ((!Player.interactive.page[page].isEmptyPictures()))
						{

							// n counts retry rounds and is reset for every page, so each page gets
							// its own time limit.
							n = 0;         //relays of waiting for adding pictures components to views
							int pnum = page+1;
							int map_len = Player.interactive.page[page].map.length;

							for(int m = 0; m < map_len ; m++)
							{
								if (Player.terminateThreadsProxy) return;  //Terminate the thread if the function was called or the program is finished

								idx = Player.interactive.page[page].map[m].index;  //Index of picture component in component list
								// Pictures with an empty show string are skipped here.
								// checkAnimationString can therefore only replace a "delay=0"
								// string in this loop.
								if ((Player.interactive.page[page].map[m].type == 2)&&(!Player.interactive.page[page].pictures[idx].connect)&&(!Player.interactive.page[page].pictures[idx].animShow.equals("")))
								{
									fixIdx = Player.interactive.page[page].pictures[idx].id;  //Unique id of picture or button component
									elemIdx = getElementIndex(fixIdx);  //Index of view component

									addView(pnum, fixIdx, Player.interactive.page[page].pictures[idx].order);  //Add view in if it isn't added yet
									clearAnimations(fixIdx, alone, noheader);     //clear all animations

									checkAnimationString(page, idx, type);     //If the string is empty, add a default animation

									if (isViewAdded(pnum, fixIdx) && isLoaded(fixIdx))  //if picture is attached to a window and is loaded
									{
										//Create animation object
										parseAndCreateAnimation(fixIdx, idx, elemIdx, page, Player.interactive.page[page].pictures[idx].animShow, 0, "show");
									} else {
										hide.add(idx);    //Build list of elements (components) of pictures to show them later
									}
									// Ids are collected whether or not the picture was ready. All
									// starts are held back until every page is parsed, so the
									// animations begin together.
									hiddenIds.add(fixIdx);  //Build list of elements (pictures ids) to start after record all animations
								}
							}

							if (hide.size()>0) //If we still have pictures to animate (they were not ready at the first moment)
							{
								while (hide.size() > 0)  //Each element should be processed
								{
									// Walking backwards lets hide.remove(j) run without shifting
									// entries that are still to be visited.
									for(j = hide.size()-1; j > -1; j--)
									{
										if (Player.terminateThreadsProxy) return;  //Terminate the thread if the function was called or the program is finished
										idx = hide.get(j);
										fixIdx = Player.interactive.page[page].pictures[idx].id;  //Unique id of a picture or button element
										addView(pnum, fixIdx, Player.interactive.page[page].pictures[idx].order); //Add a view if it wasn't added yet
										if (isViewAdded(pnum, fixIdx) && isLoaded(fixIdx))  //Can animate only attached and loaded images
										{
											//Create animation object
											parseAndCreateAnimation(fixIdx, idx, getElementIndex(fixIdx), page, Player.interactive.page[page].pictures[idx].animShow, 0, "show");
											hide.remove(j);
										}
									}
									if (hide.size() > 0)
									{
										// Each round sleeps 50 ms. After 101 rounds, about 5 s per
										// page, the remaining pictures are dropped without an
										// animation object.
										Player.sleepNow(50); //Sleep for a while if we still have elements to process
										n++;

										//If time is up and we still cannot process these components, then clear the list and get out
										if (n>100) {
											hide.clear();
											break;
										}
									}
								}
							}
							// The retry list is shared by all pages and must be empty before the
							// next page starts.
							hide.clear();
						}
					}

					//Run animations for all images on the page
					java.util.Iterator<Integer> iterator = hiddenIds.iterator();

					while(iterator.hasNext()) Player.startPictureAnimation(iterator.next());


				}
			}
		}
	}

	//Check if we have to wait until an image of a picture object will be loaded
	//if yes, then we wait 2 seconds for the image to load to a memory
	private static void waitUntilImageIsLoaded(int pageNumber, int picId)
	{
		int k;

		if (!isLoaded(picId))
		{
			loadImage(pageNumber, picId);  //Load image to the memory
			k = 0;
			//Wait until the image is loaded
			while (!isLoaded(picId))
			{
				Player.sleepNow(20);
				k++;
				// 101 waits of 20 ms, about 2 s. On timeout the method returns quietly and the
				// animation is parsed anyway.
				if (k>100) return;  //Waiting for 2 sec for the image to be loaded
			}
		}
	}

	//====================================================================================================
	//Parse animation properties and create list of animation steps
	//======
	//Steps of animation are separated by symbol "#", parameters of a step are separated by "$",
	//like "alphaset=0#alphato=100$time=0.2"
	//======
	private static void parseAndCreateAnimation(int picId, int idx, int elemIdx, int pageIdx, String animStr, int step, String type)
	{

		// Java's split drops trailing empty groups, so a trailing "#" adds no step.
		String[] animGroups = animStr.split("#");  //Split parallel animation names into their groups
		int lastStep = animGroups.length - 1;
		List<PicAnimationStepParams> steps = new ArrayList<PicAnimationStepParams>(animGroups.length);

		PicAnimationStepParams currentStep = new PicAnimationStepParams();

		currentStep.pictureId = picId;  //Picture id
		currentStep.objIndex  = idx;
		currentStep.picIndex  = elemIdx;
		currentStep.delay = 0;

		//Default values
		currentStep.xcenter = 0;
		currentStep.ycenter = 0;
		currentStep.stepIdx = 0;
		// Integer.MAX_VALUE marks a value as "not given" throughout the step fields.
		currentStep.xset = Integer.MAX_VALUE;
		currentStep.yset = Integer.MAX_VALUE;
		currentStep.alphaset = Integer.MAX_VALUE;
		currentStep.rotateset = Integer.MAX_VALUE;
		currentStep.zoomset = Integer.MAX_VALUE;
		currentStep.xmaskset = Integer.MAX_VALUE;
		currentStep.ymaskset = Integer.MAX_VALUE;

		currentStep.xto = Integer.MAX_VALUE;
		currentStep.yto = Integer.MAX_VALUE;
		currentStep.zoomto = Integer.MAX_VALUE;
		currentStep.alphato = Integer.MAX_VALUE;
		currentStep.rotateto = Integer.MAX_VALUE;

		// The mask flag is taken from the whole string once and applies to every step.
		currentStep.masked = animStr.contains("mask");  //Contains XMask or YMask (a reason for special processing)

		//  ===== Steps cycle ====================================================
		boolean missThisStep = false; //Skip this step and go to the next
		boolean stopAnimation = false; //Stop processing of the following steps

		for (int i = 0; i <= lastStep; i++)
		{

			//Do not process saved steps
			if ((i==0)||(i>=step))
			{

				// Only an exact "time=0" group is skipped. It produces no step at all.
				if (animGroups[i].equals("time=0")==false)   //A step consisting only of "time=0" is skipped
				{

					String[] grp = animGroups[i].split("\\$");  //Split into group of parameters

					int gl = grp.length;          //Length of a group

					//Default values of properties
					currentStep.duration = 0;          //Duration (ms)
					currentStep.xfrom = Integer.MAX_VALUE;
					currentStep.yfrom = Integer.MAX_VALUE;
					currentStep.zoomfrom = Integer.MAX_VALUE;
					currentStep.alphafrom = Integer.MAX_VALUE;
					currentStep.rotatefrom = Integer.MAX_VALUE;

					//To values are kept from the first two groups and reset for the later ones
					if (i>1)
					{
						currentStep.xto = Integer.MAX_VALUE;
						currentStep.yto = Integer.MAX_VALUE;
						currentStep.zoomto = Integer.MAX_VALUE;
						currentStep.alphato = Integer.MAX_VALUE;
						currentStep.rotateto = Integer.MAX_VALUE;
					}

					currentStep.goToStep = -1;
					currentStep.goToPic = -1;
					currentStep.goToHide = false;
					currentStep.pause = false;
					currentStep.run = null;
					currentStep.interpolator = INTERPOLATOR_DEFAULT;
					currentStep.visibleset = -1;       //Visible property, -1 means no use
					currentStep.gotopage = null;       //Go to another page
					currentStep.moveontop = false;     //Move this picture on top of others
					currentStep.hide = null;           //Hide anim -- use if we want to call the hide animation from the show anim
					currentStep.xmaskfrom = Integer.MAX_VALUE;
					currentStep.xmaskto = Integer.MAX_VALUE;
					currentStep.ymaskfrom = Integer.MAX_VALUE;
					currentStep.ymaskto = Integer.MAX_VALUE;

					//Offset flags, set to FLAG_OFFSET_NO when a formula uses x, y, w or h
					currentStep.flagXfrom = FLAG_OFFSET_YES;
					currentStep.flagXto   = FLAG_OFFSET_YES;
					currentStep.flagYfrom = FLAG_OFFSET_YES;
					currentStep.flagYto   = FLAG_OFFSET_YES;
					currentStep.flagXset = FLAG_OFFSET_YES;
					currentStep.flagYset = FLAG_OFFSET_YES;

					currentStep.empty = false;                     //To empty the step if it was included to another step
					missThisStep = false;

					//Process parameters sequentially
					for (int j = 0; j < gl; j++)
					{

						// "==" is reduced to "=" first, so "xto==w/2" and "xto=w/2" read the same.
						// Every recognised command except stop expects a value after "=", because
						// name[1] is read directly.
						String[] name = grp[j].replace("==", "=").split("=");
						int cmd = getCommand(name[0]);

						switch(cmd)
						{
							case ANIM_CMD_DELAY:       //Set delay of animation start
								//delay is in seconds. Convert it to a Double and multiply to get MILISECONDS
								currentStep.delay = currentStep.delay + (long)(Common.strToFloatDef(name[1], 0f)*1000);
								break;
							case ANIM_CMD_XCENTER:    //Create X center of vpictures
								currentStep.xcenter = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_YCENTER:    //Create Y center of vpictures
								currentStep.ycenter = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_TIME:        //Set animation length
								//Duration is in seconds. Convert it to a Double and multiply to get MILISECONDS
								currentStep.duration = (long)(Common.strToFloatDef(name[1], 0f)*1000);
								break;
							case ANIM_CMD_XTO:         //Set XTo value
								currentStep.xto = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagXto = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_YTO:         //Set YTo value
								currentStep.yto = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagYto = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_ZOOMFROM:    //Set Zoom (From value)
								currentStep.zoomfrom = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								break;
							case ANIM_CMD_ZOOMTO:      //Set Zoom (To value)
								currentStep.zoomto = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								break;
							case ANIM_CMD_XFROM:       //Set XFrom value
								currentStep.xfrom = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagXfrom = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_YFROM:       //Set YFrom value
								currentStep.yfrom = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagYfrom = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_ROTATEFROM:  //Set RotateFrom value
								currentStep.rotatefrom = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								break;
							case ANIM_CMD_ROTATETO:    //Set RotateTo value
								currentStep.rotateto = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								break;
							case ANIM_CMD_ALPHAFROM:   //Set AlphaFrom value
								// An unparsable alphafrom falls back to 0. The other from values
								// fall back to the "unset" marker.
								currentStep.alphafrom = Common.strToIntDef(name[1], 0);
								break;
							case ANIM_CMD_ALPHATO:     //Set AlphaTo value
								// In group 0 the first alphato acts as an immediate alpha. For
								// example "alphato=50#..." sets alphaset to 50 unless alphaset
								// already came earlier in the same group.
								if ((i==0)&&(currentStep.alphaset == Integer.MAX_VALUE))
								{
									currentStep.alphaset = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}else{
									currentStep.alphato = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}
								break;
							case ANIM_CMD_ANIMTYPE:    //Set interpolator
								currentStep.interpolator = parseInterpolator(name[1]);
								break;
							case ANIM_CMD_PAUSE:       //Add a pause to the animation
								currentStep.pause = name[1].equals("1");
								break;
							case ANIM_CMD_GOTO:        //Go to a step in timeline (step list)
								String[] parts = name[1].split(",");
								currentStep.goToStep = Common.strToIntDef(parts[0], -1);
								// Step 0 is raised to 1. For example "goto=3,5,hide" gives step 3,
								// picture 5 and hide true.
								if (currentStep.goToStep == 0) currentStep.goToStep = 1;
								if (parts.length > 1)
								{
									currentStep.goToPic = Common.strToIntDef(parts[1], -1);
								}
								if (parts.length > 2)
								{
									currentStep.goToHide = parts[2].equals("hide") ? true : false;
								}
								break;
							// The same name means different things by position. In group 0 it is
							// an immediate value, while in later groups it becomes the target of
							// the step.
							case ANIM_CMD_ALPHASET:       //Set alpha for current step or for the whole animation, depending on position of the property
								if (i==0)
								{
									currentStep.alphaset = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}else{
									currentStep.alphato = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}
								break;
							case ANIM_CMD_RUN:            //Start the Run method
								currentStep.run = name[1];
								break;
							case ANIM_CMD_STOP:           //Stop animation
								// "stop" or "stop=1" ends parsing of all following groups. Any
								// other value drops only this group from the step list.
								if ((name.length != 1)&&(name[1].equals("1") == false))
								{
									missThisStep = true;  //Any other value than 1 only skips this step
									break;
								}
								stopAnimation = true;  //Don't process the following steps
								break;
							case ANIM_CMD_XSET:  //Set position immediately by X coordinate
								currentStep.xset = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagXset = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_YSET:  //Set position immediately by Y coordinate
								currentStep.yset = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								if (qualifiesForNoOffset(name[1]) == true) currentStep.flagYset = FLAG_OFFSET_NO;
								break;
							case ANIM_CMD_VISIBLESET:  //Set visibility of picture
								currentStep.visibleset = Common.strToIntDef(name[1], -1);
								break;
							case ANIM_CMD_INITVALUES:    //Set all values immediately
								// Resets alpha and zoom to 100, rotation to 0 and makes the
								// picture visible. Position comes from the picture's stored x and
								// y.
								currentStep.alphaset = 100;
								currentStep.zoomset = 100;
								currentStep.rotateset = 0;
								currentStep.visibleset = 1;
								//Original position of the picture
								currentStep.xset = Player.interactive.page[pageIdx].pictures[idx].x;
								currentStep.yset = Player.interactive.page[pageIdx].pictures[idx].y;
								break;
							case ANIM_CMD_GOTOPAGE:      //Go to another page
								currentStep.gotopage = name[1];
								break;
							case ANIM_CMD_MOVEONTOP:     //Move this picture to the front side
								currentStep.moveontop = name[1].equals("1");
								break;
							case ANIM_CMD_HIDE:          //Hide animation command, use it if we want to call the hide animation from the show anim
								currentStep.hide = name[1];
								break;
							case ANIM_CMD_ROTATESET:
								if (i==0)
								{
									currentStep.rotateset = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}else{
									currentStep.rotateto = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}
								break;
							case ANIM_CMD_ZOOMSET:
								if (i==0)
								{
									currentStep.zoomset = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}else{
									currentStep.zoomto = Common.strToIntDef(name[1], Integer.MAX_VALUE);
								}
								break;

							case ANIM_CMD_XMASKFROM:
								currentStep.xmaskfrom = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_XMASKTO:
								currentStep.xmaskto = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_XMASKSET:
								currentStep.xmaskset = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;

							case ANIM_CMD_YMASKFROM:
								currentStep.ymaskfrom = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_YMASKTO:
								currentStep.ymaskto = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							case ANIM_CMD_YMASKSET:
								currentStep.ymaskset = (int)formulaCalculator(name[1], idx, elemIdx, pageIdx);
								break;
							default:    //Unrecognized parameter will be ignored
								break;
						}
					}

					if (stopAnimation)
					{
						// alphaset still holds group 0's value only when group 0 was not added as
						// a step and was not cleared for a later start step. Applying it here
						// keeps the picture's initial alpha when group 1 stops the animation.
						if ((i==1)&&(currentStep.alphaset != Integer.MAX_VALUE)) setCurrentAlpha(elemIdx, currentStep.alphaset);
						break;
					}

					// Only group 0 reaches this test with i < step, because groups 1..step-1 are
					// skipped above. When resuming from a later step, the immediate values of
					// group 0 are cleared so they are not applied again over the picture's current
					// state.
					if (i < step)
					{
						currentStep.delay = 0;          //delay
						currentStep.xset = Integer.MAX_VALUE;
						currentStep.yset = Integer.MAX_VALUE;
						currentStep.alphaset = Integer.MAX_VALUE;
						currentStep.rotateset = Integer.MAX_VALUE;
						currentStep.zoomset = Integer.MAX_VALUE;
						currentStep.xmaskset = Integer.MAX_VALUE;
						currentStep.ymaskset = Integer.MAX_VALUE;
					}

					//The first group is added as a step only if it has a run command
					if ((missThisStep == false)&&((i!=0)||(currentStep.run != null)))
					{

						currentStep.stepIdx = i;  //Add index of current step to steps list

						//If we have only time setting and two the same coordinates in From and To, then the step is
						//the pause. But if pause=1 flag is set in the step, then delay will be increased by the
						//step duration.
						if (   currentStep.duration > 0
							&& currentStep.xfrom == currentStep.xto
							&& currentStep.yfrom == currentStep.yto
							&& currentStep.zoomfrom == currentStep.zoomto
							&& currentStep.alphafrom == currentStep.alphato
							&& currentStep.rotatefrom == currentStep.rotateto )
						{
							currentStep.pause = true;
						} else {
							//If pause=1 flag is set, add a duration to the delay
							if (currentStep.pause == true) currentStep.delay = currentStep.delay + currentStep.duration;
							currentStep.pause = false;
						}

						// currentStep is reused for every group, so a copy must be stored. The
						// "set" values are then cleared so they fire only once, in the step that
						// received them.
						steps.add(currentStep.copy());
						currentStep.delay = 0;          //delay
						currentStep.alphaset = Integer.MAX_VALUE;
						currentStep.xset = Integer.MAX_VALUE;
						currentStep.yset = Integer.MAX_VALUE;
						currentStep.rotateset = Integer.MAX_VALUE;
						currentStep.zoomset = Integer.MAX_VALUE;
						currentStep.xmaskset = Integer.MAX_VALUE;
						currentStep.ymaskset = Integer.MAX_VALUE;
					}
				}
			}
		} //end of cycle

		// This covers strings where no group became a step, such as a lone group 0 without run.
		// The defaults then form the only step.
		if (steps.isEmpty())      //At least one step should exist in any animation, so, if steps is empty, then use defaults
		{
			steps.add(currentStep.copy());
		}

		//If a step has a run command, join the run commands of the directly following steps to it
		//(separated by "$") and mark those steps as empty
		for(int m = 0; m < steps.size(); m++)
		{
			if (steps.get(m).run != null)    //If the step has a custom method to run
			{
				steps.get(m).runs = new StringBuilder(steps.get(m).run);
				steps.get(m).run = null;
				// Merged steps have run set to null, so the outer loop never merges them a second
				// time.
				for(int n = m+1; n < steps.size(); n++)
				{
					if (steps.get(n).run != null)
					{
						steps.get(m).runs.append("$".concat(steps.get(n).run));  //add the method to the current step
						steps.get(n).run = null;
						steps.get(n).empty = true;    //Mark step to be deleted
					} else {
						break;
					}
				}
			}
		}

		//Add prepared animation steps into list of steps for the picture element (button or picture object)
		//element here is a custom element (view element), not an object of pictures list in page (pictures)
		Player.createPicAnimationSteps(steps, pageIdx+1, type);

		steps.clear();  //Delete steps from temporary list, but the core steps should be kept in the list of animation steps
	}

	//===============================================================
	//=== PRIVATE METHODS =============

	private static boolean isLoaded(int picId)					{ return Player.isPictureResourceLoaded(picId); }

	private static void addView(int pageNumber, int picId, String order)       { Player.attachPicture(pageNumber, picId, order); }

	private static boolean isViewAdded(int pageNumber, int picId) { return Player.isPictureAttached(pageNumber, picId); }

	private static void loadImage(int pageNumber, int picId)             { Player.loadPictureResource(pageNumber, picId); }

	private static void clearAnimations(int picId, boolean alone, boolean noheader)    { Player.clearPicElementAnimations(picId, alone, noheader); }

	private static int getElementIndex(int picId) { return Player.getPictureIndex(picId); }

	private static int getCurrentX(int picId) { return Player.getPictureX(picId); }

	private static int getCurrentY(int picId) { return Player.getPictureY(picId); }

	private static int getCurrentAlpha(int picId) { return Player.getPictureAlpha(picId); }

	private static void setCurrentAlpha(int picId, int alpha)	 { Player.setPictureAlpha(picId, alpha); }

	private static int getCurrentZoom(int picId) { return Player.getPictureZoom(picId); }

	private static int getCurrentRotation(int picId) { return Player.getPictureRotation(picId); }

	private static int getPageWidth() { return Player.getPageWidth(); }

	private static int getPageHeight() { return Player.getPageHeight(); }

	private static int getOriginalX(int picId) { return Player.getPictureOriginalX(picId); }

	private static int getOriginalY(int picId) { return Player.getPictureOriginalY(picId); }

	//Return a number, or the result of a formula with picture and page variables
	private static double formulaCalculator(String formula, int index, int picIndex, int pageIndex)
	{

		if (formula.equals("0")) return 0;

		// Integer.MAX_VALUE marks "not a plain integer", so a literal equal to Integer.MAX_VALUE
		// is also sent to the formula path. For example, "w/2" with a picture width of 200 gives
		// 100.
		int result = Common.strToIntDef(formula, Integer.MAX_VALUE);
		if (result != Integer.MAX_VALUE)    //If we have a number instead of a formula, no calculations requirement
		{
			return result;
		} else {
			Double x,y,w,h,cx,cy,calpha,czoom,crotate,pw,ph;
			try {
				//Set initial parameters
				w = (double)Player.interactive.page[pageIndex].pictures[index].width;
				h = (double)Player.interactive.page[pageIndex].pictures[index].height;
				x = (double)getOriginalX(picIndex);
				y = (double)getOriginalY(picIndex);
				cx = (double)getCurrentX(picIndex);
				cy = (double)getCurrentY(picIndex);
				calpha = (double)getCurrentAlpha(picIndex);
				czoom = (double)getCurrentZoom(picIndex);
				crotate = (double)getCurrentRotation(picIndex);
				// Page width and height are bound under both upper and lower case names.
				pw = getPageWidth() + 0d;
				ph = (double)getPageHeight();

				return new ExpressionBuilder(formula).withVariable("w", w).withVariable("h", h).withVariable("x", x).withVariable("y", y)
						.withVariable("cx", cx).withVariable("cy", cy).withVariable("calpha", calpha).withVariable("czoom", czoom).withVariable("crotate", crotate)
						.withVariable("PW", pw).withVariable("pw", pw).withVariable("PH", ph).withVariable("ph", ph).build().calculate();

			} catch (UnknownFunctionException e) {
				e.printStackTrace();
			} catch (UnparsableExpressionException e) {
				e.printStackTrace();
			}
		}

		// Reached when the formula fails to parse or names an unknown function, so a broken
		// formula gives 0.
		return 0;
	}

	//Returns the index of the interpolator
	private static int parseInterpolator(String name)
	{
		int interpolator = getInterpolator(name);

		//If the function failed to recognize the interpolator name, then just return default interpolator
		if (interpolator == 0) interpolator = INTERPOLATOR_DEFAULT;

		return interpolator;
	}

	/**
	 * A null, empty or "delay=0" string counts as having no animation.
	 */
	private static void checkAnimationString(int page, int index, String type)
	{
		if (type.equals("show"))
		{
			if ((Player.interactive.page[page].pictures[index].animShow == null)||(Player.interactive.page[page].pictures[index].animShow.equals(""))
					||(Player.interactive.page[page].pictures[index].animShow.equals("delay=0")))
			{
				// The default stores an immediate alpha of 0 in group 0 and a 200 ms fade to 100
				// in group 1. It is written back into the page data, so it persists.
				Player.interactive.page[page].pictures[index].animShow = "alphaset=0#alphato=100$time=0.2";
			}
		} else {
			if (type.equals("hide"))
			{
				if ((Player.interactive.page[page].pictures[index].animHide == null)||(Player.interactive.page[page].pictures[index].animHide.equals(""))
						||(Player.interactive.page[page].pictures[index].animHide.equals("delay=0")))
				{
					// Group 0 adds no delay. Group 1 fades alpha to 0 over 200 ms.
					Player.interactive.page[page].pictures[index].animHide = "delay=0#alphato=0$time=0.2"; //Fade out in 0.2 seconds
				}
			}
		}
	}

	//Check if the formula contains variables x,y,w,h
	private static boolean qualifiesForNoOffset(String formula)
	{
		// The test is a plain substring match on the letters x, y, w and h, so names such as cx,
		// pw, ph and calpha also set the no-offset flag.
		if ((formula.indexOf("x") > -1)||(formula.indexOf("y") > -1)||(formula.indexOf("w") > -1)||(formula.indexOf("h") > -1))
		{
			return true;
		}else{
			return false;
		}
	}

	//==================================================
	//TAGS in picture animation steps
	//	- run   - contains a string with function to run, must be separated by "$", update with 'runs' value before use and assigned by null
	//	- runs  - contains a string with function to run, must be separated by "$"
	//	- empty - if the step was copied to other step and can be deleted
	//	- stepIdx - index of the step in the animation string
	public static class PicAnimationStepParams implements Cloneable
	{
		public int pictureId;

		public int objIndex;
		public int picIndex;

		public long delay;          //delay (miliseconds)
		public long duration;       //duration
		public int interpolator;

		public int dxfrom;
		public int dyfrom;
		public int dxto;
		public int dyto;
		public int xcenter;
		public int ycenter;
		public int xfrom;
		public int yfrom;
		public int zoomfrom;
		public int alphafrom;
		public int rotatefrom;
		public int xto;
		public int yto;
		public int zoomto;
		public int alphato;
		public int rotateto;
		public int alphaset;
		public int xset;
		public int yset;
		public int rotateset;
		public int zoomset;
		public int xmaskset;
		public int ymaskset;
		public int xmaskfrom;
		public int xmaskto;
		public int ymaskfrom;
		public int ymaskto;

		public int goToStep;
		public int goToPic;
		public boolean goToHide;
		public boolean pause;
		public String run;
		public StringBuilder runs;
		public int visibleset;       //Visible property, -1 for no effect
		public String gotopage;      //Go to another page
		public boolean moveontop;    //Move this picture to the front side
		public String hide;          //Hide animation command, use it if we want to call from show anim the hide animation
		public boolean masked;       //If we should use a specific method to draw this picture
		public boolean empty;
		public int stepIdx;

		/**
		 * Holds FLAG_OFFSET_YES (0) or FLAG_OFFSET_NO (-1).
		 */
		public int flagXfrom;  //If we should use X and Y as offsets and should add them
		public int flagXto;
		public int flagYfrom;
		public int flagYto;
		public int flagXset;
		public int flagYset;

		/**
		 * clone() is shallow, so strings and the runs builder are shared with the source. The
		 * catch cannot be reached while the class implements Cloneable.
		 */
		public PicAnimationStepParams copy()
		{
			try {
				return (PicAnimationStepParams)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}
}
