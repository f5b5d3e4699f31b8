/*
 * Shows an HTML text box as a page element: a WebView inside a box with an optional background
 * color, rounded border, margins, close button and plus/minus font buttons, all placed on a scaled
 * page. The constructor parses a "$"-separated key=value settings string into these options, then
 * sets up the WebView with JavaScript off. setScale and update turn the unscaled page coordinates
 * into pixel layout params for the box, the web view and the buttons, and onDraw strokes the
 * border. activate builds the page from a template on a background thread, rewriting font size and
 * letter spacing in the CSS, then posts the load to the handler. The font-size methods turn
 * JavaScript on only long enough to set the body font size.
 */
package com.quavaren.player.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quavaren.player.auxiliary.Common;
import com.zennevel.reader.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Starts invisible and becomes visible only through activate, when not hidden, or through
 * setVisibile.
 */
public class TextBoxElement extends CompositeElement
{
    /**
     * Receives each URL the web view would navigate to, while the element itself loads none of
     * them.
     */
    public interface OnTextBoxElementEvents
	{
		void onLink(String link);
	}



	/**
	 * Includes the offsetX passed to the constructor. Like y, width and height it is in unscaled
	 * page units that update multiplies by currentScale.
	 */
	public int x;
	public int y;
	/**
	 * Page id that checkParent compares against.
	 */
	public int parentPage;
	
	private ImageView buttonClose;
	
	private int index;
	private int width;
	private int height;	 		
	/**
	 * Path read by activate when no inline content was given.
	 */
	private String fileName;		
		
	private WebView webView;

	private ProgressBar progressBar;
	
	private boolean preload;
	/**
	 * Base size in px. replaceFontSize overwrites it, and the plus/minus limits are measured from
	 * it.
	 */
	private int fontSize;
	/**
	 * Size from the font_size setting times fontScale. Zero means no override, so activate uses
	 * fontSize.
	 */
	private int fontSizeOverride;
	/**
	 * Size last applied or stepped by the plus/minus methods and pushed to the page by
	 * setFontSize.
	 */
	private int currentFontSize;
	/**
	 * Multiplies the font_size setting, the initial current size and every letter-spacing value in
	 * the CSS.
	 */
	private float fontScale;

    private ImageView buttonPlus;
    private ImageView buttonMinus;
    private RelativeLayout.LayoutParams paramsPlus;
    private RelativeLayout.LayoutParams paramsMinus;
    private WebSettings webSettings;

	private float initialScale;
	/**
	 * Raw options string of "key=value" parts joined by "$", read once by parseSettings.
	 */
	private String settings;
	
	/**
	 * Factor from page units to pixels. It stays 1 until setScale, so values scaled during
	 * construction use 1.
	 */
	private float currentScale;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Insets the web view by the margins plus the border width, so its content sits inside the
	 * stroke.
	 */
	private RelativeLayout.LayoutParams paramsWebView;	
	private RelativeLayout.LayoutParams paramsClose;
	
	/**
	 * Inner margins in unscaled units, measured inside the border.
	 */
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	/**
	 * Set while currentScale is still 1, then multiplied by currentScale again in onDraw.
	 */
	private int borderRadius;
	private int borderWidth;
	
	private Paint paintBorder;
	/**
	 * Border rectangle in the element's own coordinates, inset by half the stroke so the stroke
	 * stays inside the bounds.
	 */
	private RectF paintRect;
	/**
	 * Element rectangle in parent coordinates, main layout margins included once update has run.
	 */
	private RectF currentRect;
	
	/**
	 * Set only by the hidden setting. It keeps activate from making the box visible.
	 */
	private boolean hidden;
	/**
	 * Inline HTML that activate uses in place of the file when not null.
	 */
	private String content;
	
	public OnTextBoxElementEvents onTextBoxElementEvents;
	WebViewClientEx webClient;
	
	private class WebViewClientEx extends WebViewClient
	{
        @Override
	   	public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	   		// Every navigation, link taps included, goes to the listener. The listener must be set
	   		// before then, because it is called without a null check, and returning true stops the
	   		// web view from loading the URL.
	   		onTextBoxElementEvents.onLink(url);
	   		
	   		return true;
	    }
        
        @Override
        public void onPageFinished(WebView view, String url) 
	   	{ 
        	// Hides the spinner that activate shows before loading.
        	progressBar.setVisibility(View.GONE);
	   	}
	}
	
	/**
	 * Each press changes the size by 3 px. Plus is allowed up to fontSize + 12 and minus down to
	 * fontSize - 3. With fontSize 16, plus gives 19, 22, 25 and 28, and the next try at 31
	 * disables it. Minus gives 13, and 10 disables it.
	 */
	private static final int FONT_SIZE_STEP = 3;
	private static final int FONT_SIZE_PLUS_MAX = 12;
	private static final int FONT_SIZE_MINUS_MAX = 3;
	
	private static final String STRING_LETTER_SPACING = "letter-spacing:";
	
	/**
	 * Codes returned by getProperty. Unknown keys map to PROPERTY_NONE, which matches no case in
	 * the parseSettings switch.
	 */
	private static final int PROPERTY_NONE = -1;
	private static final int PROPERTY_FONT_COLOR = 1;
	private static final int PROPERTY_FONT_SIZE = 2;
	private static final int PROPERTY_BACK_COLOR = 3;
	private static final int PROPERTY_BACK_ALPHA = 4;
	private static final int PROPERTY_BORDER_COLOR = 5;	
	private static final int PROPERTY_BORDER_ALPHA = 6;
	private static final int PROPERTY_BORDER_WIDTH = 7;
	private static final int PROPERTY_BORDER_RADIUS = 8;
	private static final int PROPERTY_HIDDEN = 9;
	private static final int PROPERTY_CLOSE_BUTTON = 10;
	private static final int PROPERTY_SIZE_BUTTON = 11;
	private static final int PROPERTY_MARGIN_L = 12;
	private static final int PROPERTY_MARGIN_R = 13;
	private static final int PROPERTY_MARGIN_T = 14;
	private static final int PROPERTY_MARGIN_B = 15;
	
	private Handler handler;
	
	/**
	 * width and height are unscaled page units, and content, when not null, takes the place of the
	 * file set later with setFile.
	 */
	public TextBoxElement(Context context, int x, int y, int width, int height, int parentPage, int offsetX, 
		        		  int index, String settings, boolean preload, int fontSize, float fontScale, String content)
	{		
		super(context);
		
		this.x = x + offsetX;
		this.y = y;
		this.width = width;
		this.height = height;		
		this.index = index;
		this.parentPage = parentPage;
		this.settings = settings;
		
		this.layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		this.currentScale = 1.0f;
		
		// Tags let other code tell this view's kind without a type check.
		this.setTag(R.id.element_type, "TextBox");
		this.setTag(R.id.descriptor, "PageElement");
		
		this.preload = preload;
		this.hidden = false;
		this.fontSize = fontSize;
		this.fontScale = fontScale;
		this.content = content;
		
		// Rounded product, e.g. fontSize 14 with fontScale 1.5 gives 21.
		this.currentFontSize = Math.round(fontSize * fontScale);
		this.fontSizeOverride = 0;
				
		LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));		
		// Inflates into this view, so findViewById here and in parseSettings finds the web view,
		// the spinner and the buttons.
		inflater.inflate(R.layout.textbox_element, this);
		
		this.webView = (WebView)findViewById(R.id.webTextBox);

		// Created before parseSettings because the settings set its color and stroke width.
		this.paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paintBorder.setStyle(Paint.Style.STROKE);
		this.paintBorder.setStrokeJoin(Paint.Join.ROUND);		
		this.paintBorder.setStrokeCap(Paint.Cap.ROUND);

		// Runs while currentScale is 1, so stroke width and border radius are first set at scale
		// 1. update later resets the stroke for the real scale.
		parseSettings();
		
		// A ViewGroup skips onDraw unless this flag is cleared, and the border is drawn there.
		setWillNotDraw(false);		
		
		this.currentRect = getCurrentRect();
		this.paintRect = new RectF(0, 0, width-1, height-1);
		
		// Fully transparent, so the element's own background color shows behind the text.
		this.webView.setBackgroundColor(0x00FFFFFF);
		
		this.webSettings = this.webView.getSettings();
		// Stays off except inside incFontSize, decFontSize and setFontSize.
		this.webSettings.setJavaScriptEnabled(false);
		this.webSettings.setPluginState(WebSettings.PluginState.OFF);
		this.webSettings.setAllowFileAccess(false);
		this.webSettings.setLoadsImagesAutomatically(true);
		this.webSettings.setSupportZoom(false);
		this.webSettings.setLoadWithOverviewMode(true);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			this.webSettings.setUseWideViewPort(false);
		}
		else
			this.webSettings.setUseWideViewPort(true);
		
		// Runs after the version check, so the wide viewport ends up off on every API level.
		this.webSettings.setUseWideViewPort(false);

		this.paramsWebView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		this.webClient = new WebViewClientEx();
		this.webView.setWebViewClient(this.webClient);
		
		progressBar = (ProgressBar)findViewById(R.id.progressTextBox);
		
		// Bound to the looper of the constructing thread. activate posts its loadData call here
		// from its worker thread.
		this.handler = new Handler();
		
		// Kept hidden until activate has content to show.
		this.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setScale(float k, RelativeLayout.LayoutParams main, int productionWidth)
	{
		// k is divided by the int productionWidth in float arithmetic, e.g. 1.5 / 2 = 0.75.
		this.currentScale = k / productionWidth;
		
		// Recomputes every position and size with the new factor.
		update(main);
	}
	
	/**
	 * main supplies the page's offset in the parent. For example x 100 at scale 0.75 with
	 * main.leftMargin 20 gives a left margin of 75 + 20 = 95.
	 */
	public void update(RelativeLayout.LayoutParams main)
	{
		this.layoutParams.leftMargin = (int)(this.x * this.currentScale) + main.leftMargin;
		this.layoutParams.topMargin = (int)(this.y * this.currentScale) + main.topMargin;
		this.layoutParams.width = (int)(this.width * this.currentScale);
		this.layoutParams.height = (int)(this.height * this.currentScale);
		
		this.currentRect.set(this.layoutParams.leftMargin, this.layoutParams.topMargin, 
				             this.layoutParams.leftMargin + this.layoutParams.width, 
				             this.layoutParams.topMargin + this.layoutParams.height);
		
        // With borderWidth 4, width 200 and scale 0.5, this gives left 4*0.5/2 = 1 and right (200
        // - 2 - 1)*0.5 = 98.5, so half of the 2 px stroke falls inside each edge.
        this.paintRect.set(borderWidth * currentScale / 2.0f, 
        				   borderWidth * currentScale / 2.0f, 
        				   (width - borderWidth / 2.0f - 1) * currentScale, 
        				   (height - borderWidth / 2.0f - 1) * currentScale);
        
        setBorderWidth();

		this.paramsWebView.leftMargin = (int)(this.marginLeft * this.currentScale);
		this.paramsWebView.topMargin = (int)(this.marginTop * this.currentScale);
		this.paramsWebView.rightMargin = (int)(this.marginRight * this.currentScale);
		this.paramsWebView.bottomMargin = (int)(this.marginBottom * this.currentScale);
		
		// Adds the border to each margin, e.g. marginLeft 10 plus borderWidth 2 at scale 0.5 gives
		// 6 px.
		this.paramsWebView.leftMargin = (int)((this.marginLeft + borderWidth) * this.currentScale);
		this.paramsWebView.topMargin = (int)((this.marginTop + borderWidth) * this.currentScale);
		this.paramsWebView.rightMargin = (int)((this.marginRight + borderWidth) * this.currentScale);
		this.paramsWebView.bottomMargin = (int)((this.marginBottom + borderWidth) * this.currentScale);
		
		if(this.buttonClose != null)
		{
			// Puts the close button in the right margin strip at the top, just below the border.
			// Its square side equals the right margin, which already includes the border.
			this.paramsClose.leftMargin = this.layoutParams.width - this.paramsWebView.rightMargin - (int)(this.borderWidth * this.currentScale); 
			this.paramsClose.topMargin = (int)(this.borderWidth * this.currentScale);
			this.paramsClose.width = this.paramsWebView.rightMargin;
			this.paramsClose.height = this.paramsClose.width;
			
			this.buttonClose.setLayoutParams(paramsClose);			
		}

		// Only buttonPlus is checked because parseSettings creates both size buttons and their
		// params together.
		if(this.buttonPlus != null)
		{
	        this.paramsMinus.leftMargin = this.layoutParams.width - this.paramsWebView.rightMargin - (int)(this.borderWidth * this.currentScale);
	        this.paramsMinus.width = this.paramsWebView.rightMargin;
	        this.paramsMinus.height = this.paramsMinus.width;
	        // Puts minus at the bottom of the right strip above the bottom margin, and plus sits 5
	        // px above it.
	        this.paramsMinus.topMargin = (int)(this.height * currentScale) - this.paramsWebView.bottomMargin - this.paramsMinus.height;
	        this.buttonMinus.setLayoutParams(this.paramsMinus);

	        this.paramsPlus.leftMargin = this.paramsMinus.leftMargin;
	        this.paramsPlus.width = this.paramsMinus.width;
	        this.paramsPlus.height = this.paramsMinus.height;
	        this.paramsPlus.topMargin = this.paramsMinus.topMargin - paramsPlus.height - 5;
	        this.buttonPlus.setLayoutParams(this.paramsPlus);
		}
		
		// Applied last, so all params are filled before layout is requested.
		this.setLayoutParams(this.layoutParams);	
		this.webView.setLayoutParams(this.paramsWebView);
	}

	public void clear() 
	{				
	}
	
	public boolean visible()
	{
		return this.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Hiding uses INVISIBLE, so the box keeps its place in the layout, and invalidate redraws the
	 * border.
	 */
	public void setVisibile(boolean visible) 
	{		
		if(visible)
			this.setVisibility(View.VISIBLE);
		else
			this.setVisibility(View.INVISIBLE);
		
		this.invalidate();
	}

	public boolean checkParent(int pageId) 
	{	
		return this.parentPage == pageId;
	}
	
	public int getIndex() 
	{		
		return this.index;
	}

	public int getParentPage() 
	{		
		return this.parentPage;
	}

	public void setOnTextBoxElementEventsListener(OnTextBoxElementEvents onTextBoxElementEvents)
	{
		this.onTextBoxElementEvents = onTextBoxElementEvents;		
	}

	public void setParentPage(int parentPage)
	{
		this.parentPage = parentPage;		
	}

	/**
	 * Read by activate only when the constructor got null content.
	 */
	public void setFile(String file)
	{
		this.fileName = file;		
	}

	/**
	 * Does nothing unless there is inline content or the file exists. The spinner then shows and
	 * the box becomes visible unless hidden, before the HTML is built off the main thread.
	 */
	public void activate(final String template, final String css)
	{		
		if(this.content != null || (this.fileName != null && new File(this.fileName).exists()))
		{			
			this.progressBar.setVisibility(View.VISIBLE);			
			
			if(!this.hidden)
				this.setVisibility(View.VISIBLE);
			
			new Thread(new Runnable() 
			{				 
	            @Override
	            public void run() 
	            {		
	                // Fills the template placeholders in order. Letter spacing is scaled first,
	                // then the font size is set. The override applies only to non-empty CSS. The
	                // viewport width is unscaled, e.g. width 300 with margins 10 and 10 gives
	                // "280". replaceFontSize also changes fontSize and currentFontSize on this
	                // worker thread.
	                final String htmlData = template.replace("###content###", TextBoxElement.this.content != null ? TextBoxElement.this.content : Common.fileToString(fileName)).
	                                                 replace("###stil###", (!css.equals("") && fontSizeOverride > 0) ? 
	                                            		                   replaceFontSize(replaceLetterSpacing(css), fontSizeOverride) : 
	                                                                       replaceFontSize(replaceLetterSpacing(css), fontSize)).
	                                                 replace("###viewport_width###", Integer.toString(width - marginLeft - marginRight));	                

	                // WebView calls must run on the UI thread, so only the load is posted back
	                // through the handler.
	                handler.post(new Runnable() 
	    			{
	                    public void run() 
	                    {		
	                    	// Encoded, since "#" and "%" would cut or garble the data URL.
	                    	webView.loadData(Base64.encodeToString(htmlData.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");	                    
	                    }                    
	    			});
	            }
	    	}).start();
		}
	}
	
	/**
	 * Parts that don't split into exactly two pieces on "=" are skipped. Order matters: bg_alpha
	 * uses the bg_clr seen earlier in the string, and border_alpha uses an earlier border_clr.
	 */
	private void parseSettings()
	{		
		if(this.settings == null)
			return;
						
		// The "$" is escaped because split takes a regular expression.
		String[] properties = this.settings.split("\\$");
		
		String borderColor = null;
		String backColor = null;
		
        for (int i = 0; i < properties.length; i++)
        {
        	String[] keyvalue = properties[i].split("=");
        	
        	if(keyvalue.length == 2)
        	{
        		switch(getProperty(keyvalue[0]))
        		{
	        		case PROPERTY_FONT_COLOR:
	        			break;
	        			
	        		case PROPERTY_FONT_SIZE:
	        			// font_size=12 with fontScale 1.5 gives 18. A value that is no number
	        			// gives 0, which means no override.
	        			this.fontSizeOverride = Math.round(Common.strToIntDef(keyvalue[1], 0) * this.fontScale);
	        			break;        		
	        			
	                case PROPERTY_BACK_COLOR:
	                	backColor = keyvalue[1];
	                	
	                	// Color.parseColor needs hex such as RRGGBB or AARRGGBB after the "#" and
	                	// throws IllegalArgumentException otherwise.
	                	this.setBackgroundColor(Color.parseColor("#" + backColor));
	                	break;	                	
	                
	                case PROPERTY_BACK_ALPHA:             	
	                	StringBuilder builder = new StringBuilder();
	                	// Turns a percentage into a hex alpha byte, e.g. 50 gives 127.5, cut to
	                	// 127, which is "7f". A value of 5 gives 12, which is "c" and is padded to
	                	// "0c".
	                	builder.append(Integer.toHexString((int)(Integer.parseInt(keyvalue[1]) * 255.0f / 100.0f)));
		        		
	                	if(builder.length() < 2)
		        			builder.insert(0, "0");
	                
	                	// Prefixes the alpha to the earlier bg_clr, e.g. "#7f" + "ff0000" gives a
	                	// half-transparent red.
	                	this.setBackgroundColor(Color.parseColor("#" + builder.toString() + backColor));
	                	break;	                	
	                	
	                // Only remembered here. The paint color is set when border_alpha follows.
	                case PROPERTY_BORDER_COLOR:
	                	borderColor = keyvalue[1];
	                	
	                	break;	                		                		                	
	                	
	                case PROPERTY_BORDER_ALPHA:                                                    
	                	StringBuilder builderA = new StringBuilder();
	                	builderA.append(Integer.toHexString((int)(Integer.parseInt(keyvalue[1]) * 255.0f / 100.0f)));
	                    
	                	if(builderA.length() < 2)
	                		builderA.insert(0, "0");
                    
	                	// Without an earlier border_clr, the border paint is transparent.
	                	if(borderColor == null)
	                		paintBorder.setColor(Color.TRANSPARENT);
	                	else
	                		paintBorder.setColor(Color.parseColor("#" + builderA.toString() + borderColor));
	                	
	                	break;	                    
	                    
	                case PROPERTY_BORDER_WIDTH:
	                	this.borderWidth = Integer.parseInt(keyvalue[1]);
	                    // Uses a currentScale of 1 during construction. update later sets the real
	                    // scaled width through setBorderWidth.
	                    this.paintBorder.setStrokeWidth((int)(this.borderWidth * this.currentScale));                	
	                	break;
	                	
	                case PROPERTY_BORDER_RADIUS:
	                	this.borderRadius = (int)(Integer.parseInt(keyvalue[1]) * this.currentScale);
	                	break;
	                	
	                case PROPERTY_HIDDEN:
	                	// Only the exact text "true" hides the box, and any other value leaves it
	                	// shown.
	                	this.hidden = keyvalue[1].equals("true");
	                	
	                	break;
	                	
	                case PROPERTY_CLOSE_BUTTON:
	                	if(keyvalue[1].equals("true"))
	                	{
	                		this.buttonClose = (ImageView)findViewById(R.id.textBoxClose);
	                		this.buttonClose.setVisibility(View.VISIBLE);
	                		this.buttonClose.setOnClickListener(new View.OnClickListener() 
	                		{
	                			@Override
	                			public void onClick(View v)
	                			{
	                				// Closing only hides the box, and no listener is told.
	                				TextBoxElement.this.setVisibility(View.INVISIBLE);
	                			}
	                		});

	                		// update fills these params only while buttonClose is not null.
	                		this.paramsClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                	}
	                	
	                	break;
	                	
	                case PROPERTY_SIZE_BUTTON:
	                	if(keyvalue[1].equals("true"))
	                	{
	                		this.buttonPlus = (ImageView)findViewById(R.id.textBoxPlus);
	                		this.buttonPlus.setVisibility(View.VISIBLE);
	                		this.buttonPlus.setOnClickListener(this.listenerPlusMinus);
	                		// Ids 1 and 2 replace the layout ids so listenerPlusMinus can tell the
	                		// buttons apart.
	                		this.buttonPlus.setId(1);
	                		
	                		this.buttonMinus = (ImageView)findViewById(R.id.textBoxMinus);
	                		this.buttonMinus.setVisibility(View.VISIBLE);
	                		this.buttonMinus.setOnClickListener(this.listenerPlusMinus);
	                		this.buttonMinus.setId(2);
	                		
	                		this.paramsPlus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                		this.paramsMinus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                	}
	                		
	                	break;
	                	
	                case PROPERTY_MARGIN_L:
	                	this.marginLeft = Integer.parseInt(keyvalue[1]); 
	                		
	                	break;
	                	
	                case PROPERTY_MARGIN_R:
	                	this.marginRight = Integer.parseInt(keyvalue[1]); 
	                		
	                	break;

	                case PROPERTY_MARGIN_T:
	                	this.marginTop = Integer.parseInt(keyvalue[1]); 
	                		
	                	break;

	                case PROPERTY_MARGIN_B:
	                	this.marginBottom = Integer.parseInt(keyvalue[1]); 
	                		
	                	break;
        		}
        	}
        }
	}
	
	/**
	 * Keys must match exactly, case included.
	 */
	private int getProperty(String property)	
	{
		if(property.equals("font_clr"))
			return PROPERTY_FONT_COLOR;
		else if(property.equals("font_size"))
			return PROPERTY_FONT_SIZE;
		else if(property.equals("bg_clr"))
			return PROPERTY_BACK_COLOR;
		else if(property.equals("bg_alpha"))
			return PROPERTY_BACK_ALPHA;		
		else if(property.equals("border_clr"))
			return PROPERTY_BORDER_COLOR;
		else if(property.equals("border_alpha"))
			return PROPERTY_BORDER_ALPHA;
		else if(property.equals("border_width"))
			return PROPERTY_BORDER_WIDTH;
		else if(property.equals("border_radius"))
			return PROPERTY_BORDER_RADIUS;
		else if(property.equals("hidden"))
			return PROPERTY_HIDDEN;
		else if(property.equals("close_button"))
			return PROPERTY_CLOSE_BUTTON;
		else if(property.equals("size_button"))
			return PROPERTY_SIZE_BUTTON;
		else if(property.equals("marginL"))
			return PROPERTY_MARGIN_L;
		else if(property.equals("marginT"))
			return PROPERTY_MARGIN_T;
		else if(property.equals("marginR"))
			return PROPERTY_MARGIN_R;
		else if(property.equals("marginB"))
			return PROPERTY_MARGIN_B;
		else 
			return PROPERTY_NONE;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);		
		
        // Drawn after super.onDraw so the border lies over the background. The radius is
        // multiplied by the current scale here.
        canvas.drawRoundRect(this.paintRect, borderRadius * currentScale, borderRadius * currentScale, paintBorder);
	}
	
    private void setBorderWidth()
    {
        // Truncated to whole pixels, e.g. borderWidth 3 at scale 0.5 gives 1.
        this.paintBorder.setStrokeWidth((int)(this.borderWidth * this.currentScale));
    }
    
    /**
     * Ignores the main layout margins, and update overwrites the rectangle once they are known.
     */
    private RectF getCurrentRect()
    {
        return new RectF(x * currentScale, 
        		         y * currentScale, 
        		         (x + width) * currentScale, 
        		         (y + height) * currentScale);
    }

	/**
	 * Does nothing without size buttons. A disabled button is drawn at half opacity and ignores
	 * clicks.
	 */
	private void enablePlus(boolean enable)
	{
		if(this.buttonPlus != null)		
		{
            if(!enable)
            {
            	this.buttonPlus.setAlpha(0.5f);
            }
            else
            	this.buttonPlus.setAlpha(1.0f);
            
            this.buttonPlus.setEnabled(enable);
		}
	}
	
	private void enableMinus(boolean enable)
	{
		if(this.buttonMinus != null)
	    {
			if(!enable)
			{
				this.buttonMinus.setAlpha(0.5f);
			}
			else
				this.buttonMinus.setAlpha(1.0f);
	
			this.buttonMinus.setEnabled(enable);
	    }
	}
	
	/**
	 * Steps only when there are no buttons or plus is enabled. Going past the limit disables plus
	 * and leaves the size unchanged. Minus is re-enabled in every case, since a larger size can
	 * always shrink again.
	 */
	@SuppressLint("NewApi")
	public void incFontSize()
	{
        this.webSettings.setJavaScriptEnabled(true);
        
		if(this.buttonPlus == null || (this.buttonPlus != null && this.buttonPlus.isEnabled()))
		{
			int newFontSize = this.currentFontSize + FONT_SIZE_STEP;
	        
	        if(newFontSize > (this.fontSize + FONT_SIZE_PLUS_MAX))
	        {
	        	enablePlus(false);
	        }
	        else
	        {
	        	this.progressBar.setVisibility(View.VISIBLE);
	        	
	            this.currentFontSize += FONT_SIZE_STEP;
	        
	            final String jsString = "javascript:document.body.style.fontSize='" + this.currentFontSize + "px'";
	            
	            // evaluateJavascript exists from API 19. Older versions run the script through a
	            // javascript: URL.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	            	this.webView.evaluateJavascript(jsString, null);
	            else
	                this.webView.loadUrl(jsString);
                
	            this.progressBar.setVisibility(View.GONE);
	        }		
	    }
        
        enableMinus(true);
        
        this.webSettings.setJavaScriptEnabled(false);        
    }
		
	/**
	 * Mirrors incFontSize. Going below fontSize - 3 disables minus without a change, and plus is
	 * always re-enabled.
	 */
	@SuppressLint("NewApi")
	public void decFontSize()
	{
		this.webSettings.setJavaScriptEnabled(true);

		if(this.buttonMinus == null || (this.buttonMinus != null && this.buttonMinus.isEnabled()))
		{
			int newFontSize = this.currentFontSize - FONT_SIZE_STEP;
		
			if(newFontSize < (this.fontSize - FONT_SIZE_MINUS_MAX))
			{				
				enableMinus(false);
			}
			else
			{	
				this.progressBar.setVisibility(View.VISIBLE);
				
	            this.currentFontSize -= FONT_SIZE_STEP;	
	        
	            final String jsString = "javascript:document.body.style.fontSize='" + this.currentFontSize + "px'";
	        
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	            	this.webView.evaluateJavascript(jsString, null);
	            else
	                this.webView.loadUrl(jsString);
	        	
	            this.progressBar.setVisibility(View.GONE);
	        }
		}
              
        enablePlus(true);                                                                                                                                                                       
        
        this.webSettings.setJavaScriptEnabled(false);                                                                                                                                                                                                                                                                           
	}

    /**
     * Stores the requested size in fontSize and currentFontSize as a side effect. Later calls with
     * the same size then return the CSS untouched, and the plus and minus steps start from it and
     * their limits are measured from it. Only the first font-size:...px after the first "body" is
     * targeted, e.g. "body{font-size:14px}" with 18 becomes "body{font-size:18px}". Without body,
     * font-size or px the input is returned as is.
     */
    private String replaceFontSize(String cssStyle, int newFontSize)
    {    	
    	if(newFontSize == this.fontSize)
    		return cssStyle;
    	else
    	{
    		this.fontSize = newFontSize;
    		this.currentFontSize = newFontSize;
    	}
    	
    	// Positions found in substrings are rebased to cssStyle by adding their start. For
    	// "body{font-size:14px}", posBody is 0 and posFS is 5, and posPX is 2 + 5 + 10 = 17, so
    	// the match is substring(5, 19), "font-size:14px".
    	String cssResult = null;
    	
    	int posBody = cssStyle.indexOf("body"); 
    	
    	if(posBody != -1)
    	{
    		String tempStyle = cssStyle.substring(posBody);
    		int posFS = tempStyle.indexOf("font-size:");
    		
    		if(posFS != -1)
    		{
    			posFS += posBody;
    			tempStyle = cssStyle.substring(posFS + "font-size:".length());
    			
    			int posPX = tempStyle.indexOf("px");
    			
    			if(posPX != -1)
    			{
    				posPX += (posFS + "font-size:".length());
    				
    				String element = cssStyle.substring(posFS, posPX + 2);
    				
    				// String.replace changes every identical copy of the matched declaration, not
    				// only the one after "body".
    				cssStyle = cssStyle.replace(element, "XXXX");
    				cssStyle = cssStyle.replace("XXXX", "font-size:" + newFontSize + "px");
    				
    				cssResult = cssStyle;
    			}    			
    		}
    	}
 
    	return cssResult == null ? cssStyle : cssResult;
    }
    
    @SuppressLint("DefaultLocale")
	private String replaceLetterSpacing(String css)
    {
    	// A scale of exactly 1 leaves the CSS unchanged.
    	if(this.fontScale == 1.0f)
    		return css;
    	
    	// Zero spacings are swapped for a marker so the loop doesn't pick them up, and the end
    	// puts them back.
    	css = css.replaceAll(STRING_LETTER_SPACING + "0px", "ZEROPX");
    	
    	while(true)
    	{
    		// Each pass scales the first lower-case declaration left. The loop stops when none
    		// remains or no "px" follows one.
    		int pos1 = css.indexOf(STRING_LETTER_SPACING);
    		
    		if(pos1 == -1)
    			break;
    		
    		String temp = css.substring(pos1);
    		int pos2 = temp.indexOf("px");
    		
    		if(pos2 != -1)
    		{
    			// scaled values are marked in upper case so they are not found again
    			String oldString = STRING_LETTER_SPACING.toUpperCase();
    			
    			String oldSpacing = css.substring(pos1 + STRING_LETTER_SPACING.length(), pos1 + pos2);
    			// E.g. letter-spacing:2px at fontScale 1.5 becomes 3px, and " 1.5px" becomes 2px. A
    			// value that is no number is kept. All occurrences of the same declaration change in
    			// one pass.
    			float spacing = Common.strToFloatDef(oldSpacing, Float.NaN);
    			String newSpacing = Float.isNaN(spacing) ? oldSpacing : Integer.toString(Math.round(spacing * this.fontScale));
    			
    			css = css.replace(STRING_LETTER_SPACING + oldSpacing + "px", oldString + newSpacing + "px");
    		}
    		else
    			break;
    	}
    	
    	// Restores the zero values, then returns the upper-case markers to the original lower-case
    	// property name.
    	return css.replaceAll("ZEROPX", STRING_LETTER_SPACING + "0px").replaceAll(STRING_LETTER_SPACING.toUpperCase(), STRING_LETTER_SPACING);
    }
    
	/**
	 * Pushes currentFontSize to the page as it is, e.g. after replaceFontSize changed it during
	 * activate. Limits and buttons stay unchanged.
	 */
	@SuppressLint("NewApi")
	public void setFontSize()
	{
		this.webSettings.setJavaScriptEnabled(true);
		 
		this.progressBar.setVisibility(View.VISIBLE);
        
		final String jsString = "javascript:document.body.style.fontSize='" + this.currentFontSize + "px'";
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{ 
			this.webView.evaluateJavascript(jsString, null);
		}
        else
        {
            this.webView.loadUrl(jsString);
        }
        
        this.progressBar.setVisibility(View.GONE);
            
        this.webSettings.setJavaScriptEnabled(false);
	}
	
	public void setInitialScale(float k, int initialScale)
	{
		// Float division as in setScale, e.g. 1.5 / 2 gives 0.75.
		this.initialScale = k / initialScale;		
	}	
	
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * parseSettings attaches it. Id 1 means plus, and any other id means minus.
     */
    private View.OnClickListener listenerPlusMinus = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v)
		{
			if(v.getId() == 1)
				incFontSize();
			else
				decFontSize();
		}
	};

}
