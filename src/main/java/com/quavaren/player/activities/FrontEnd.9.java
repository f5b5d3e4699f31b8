package com.quavaren.player.activities;
import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;
import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.log.ErrorLog;
import com.quavaren.player.objects.Interactive;
import com.quavaren.player.objects.Links;
import com.quavaren.player.objects.StatVars;
import com.quavaren.player.underthehood.Storage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrontEnd extends Activity {
	private boolean thisIsLowResDevice;
	boolean deviceIsOnline;

	/**
	 * Parses the edition XML for editionID and fills links, interactive, hcpPagePaths,
	 * lcpPagePaths, paths and mstaty from it. Returns 0 on success, 203, 206, 209 or 299 for a
	 * tokenerror element, 900001 when no data dump exists, and 900000 when parsing fails. Page
	 * arrays are indexed by page id minus one, so the caller must size them to the page count.
	 */
	protected int getAndParseEditionXML(int editionID, String xml_url, int showId, String empty_token, String empty_code, Links links, String[] paths, Interactive interactive, String[] hcpPagePaths, String[] lcpPagePaths, Integer pageWidth, Integer pageHeight, StatVars mstaty, boolean forceLowRes, boolean isIncomplete) throws ParserConfigurationException, SAXException, IOException {
		int statusNumber = 0;
		boolean tail_included = false;
		// When isIncomplete is set, the cached dump is parsed first.
		boolean parseDump = isIncomplete;
		
		File aFile = new File(Storage.appRootDirectory()+editionID);
		if (!aFile.isDirectory()) aFile.mkdirs();
		// The dump path is fixed per edition, so each download overwrites the cached copy.
		String data_dump_path = aFile + "/" + Common.md5("data.dump");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external entity loading. A parser that rejects these features still
			// parses, with its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		Document doc = null;
		// An "inxml" url carries the XML itself. The text from index 6 on (after "inxml" and one
		// separator character) is written as the dump, and parseDump forces it to be parsed
		// instead of downloaded.
		try {if(xml_url.startsWith("inxml")) {
		Log.d("EditionPlayer5", "FrontEnd.getAndParseEditionXML.inxml");
		
			Common.stringToFile(data_dump_path, xml_url.substring(6));
			parseDump = true;
		}
		}catch (Exception e) {
			String msg = "FrontEnd.getAndParseEditionXML.inxml.Error: "+Common.formatException(e);
			Log.e("EditionPlayer5", msg);
			ErrorLog.add(msg);
		};

		
		File tail_file = null;
		if (parseDump) 
		{
			tail_file = new File(data_dump_path);
			if (tail_file.exists()) 
			{
				try 
				{
					doc = db.parse(tail_file);
					// tail_included marks that the cache already supplied doc. This skips both the
					// download and the re-parse below.
					tail_included = true;

				} catch(Exception e) 
				{
					String msg = "FrontEnd.getAndParseEditionXML.parse.Error: "+Common.formatException(e);
					Log.e("EditionPlayer5", msg);
					ErrorLog.add(msg);
				}
			}
		}

		if (deviceIsOnline && tail_included==false) 
		{
			// This is outside the try, so a MalformedURLException propagates to the caller instead
			// of becoming a status code.
			URL url = new URL(xml_url);

			// download the file
			try {
				InputStream input = url.openStream();
				DataOutputStream output;
				byte data[] = new byte[8192];
				int count;

				// write the data dump
				FileOutputStream fos = new FileOutputStream(data_dump_path);
				output = new DataOutputStream(new BufferedOutputStream(fos, 8192));
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				};
				input.close();
				output.close();
				fos.close();
			} catch (Exception e) 
			{
				String msg = "FrontEnd.getAndParseEditionXML(20).download: "+Common.formatException(e);
				Log.e("EditionPlayer5", msg);
				ErrorLog.add(msg);
				// Going offline here also stops ra= being read from the tail. A truncated dump
				// left behind is parsed below, and deleted if that fails.
				deviceIsOnline = false;
			}
		}

		// Without the data dump there is nothing to parse; exit with an error code.
		statusNumber = 900001;
		// 900001 is returned only when no dump exists after the cache and download steps.
		if(new File(data_dump_path).exists()) 
		{
			try
			{
				Node node = null;
				NodeList nodeList = null;
				
				statusNumber = 30;
				if(tail_included==false)doc = db.parse(new File(data_dump_path));
				doc.getDocumentElement().normalize();

				nodeList = doc.getElementsByTagName("tokenerror");
				if (nodeList != null) {
					if(nodeList.getLength()>0) {
						// A tokenerror without a number attribute does not stop parsing.
						// Non-numeric numbers become -1, and then 299.
						if(nodeList.item(0).getAttributes().getNamedItem("number")!=null) {
							statusNumber = Common.strToIntDef(nodeList.item(0).getAttributes().getNamedItem("number").getNodeValue(), -1);
							Log.d("EditionPlayer5", "FrontEnd.getAndParseEditionXML.tokenerror="+statusNumber);
							switch(statusNumber) {
								case 203: statusNumber = 203; break;
								case 206: statusNumber = 206; break;
								case 209: statusNumber = 209; break;
								default: statusNumber = 299; break;
							} 
							// Returns before any page, link or path output is written, and the
							// dump is kept.
							return statusNumber;
						}
					};
				};

				statusNumber=41;
				node = doc.getElementsByTagName("pageWidth").item(0);
				pageWidth = Integer.parseInt(node.getAttributes().getNamedItem("dat").getNodeValue());
				statusNumber=42;
				node = doc.getElementsByTagName("pageHeight").item(0);
				pageHeight = Integer.parseInt(node.getAttributes().getNamedItem("dat").getNodeValue());

				statusNumber=5000000;
				boolean hires_treshold = false;
				node = doc.getElementsByTagName("ipad").item(0);

				if (node!=null) 
				{
					NodeList arr = node.getChildNodes();
					hires_treshold = false;
					if (arr!=null) 
					{
						for(int node_index=0; node_index<arr.getLength(); node_index++) 
						{
							node = arr.item(node_index);
							if (node.getNodeType()==Node.ELEMENT_NODE) 
							{
								if (node.getNodeName().equals("useHiresHTML5"))
								{
									// A low-res device or forceLowRes always wins over the XML
									// flag. If several useHiresHTML5 elements exist, the last one
									// decides.
									if (thisIsLowResDevice || forceLowRes) hires_treshold = false;
									else hires_treshold = (node.getAttributes().getNamedItem("dat").getNodeValue().equals("1") ? true : false);
								}
							}
						}
					}
				} else hires_treshold = false;

				nodeList = doc.getElementsByTagName("page");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					// Page arrays follow document order of page elements, not their id attribute.
					statusNumber=1001+i;
					node = nodeList.item(i);
					
					if (hires_treshold==false)hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue();
					else {
						// Without canvas_hd, the HD URL is derived by replacing "canvas.asp" with
						// "canvas_HD.asp" in canvas.
						if (node.getAttributes().getNamedItem("canvas_hd")==null) hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue().replace("canvas.asp", "canvas_HD.asp"); 
						else hcpPagePaths[i] = node.getAttributes().getNamedItem("canvas_hd").getNodeValue();
					}
					lcpPagePaths[i] = node.getAttributes().getNamedItem("canvas").getNodeValue();
				}

				statusNumber=4000000;
				String global_path = null;
				String pgallery_path = null;
				String mp4_path = null;
				String script_path = null;
				String mp3_path = null;

				node = doc.getElementsByTagName("path").item(0);
				if (node!=null) {
					NodeList linklist = node.getChildNodes();

					if (linklist!=null){
						for(int linknum=0; linknum<linklist.getLength(); linknum++) {
							node = linklist.item(linknum);
							if (node.getNodeType()==Node.ELEMENT_NODE){
								// Only the first global_path child of the first path element is
								// read. Its children supply the other paths, and the break stops
								// at it.
								if (node.getNodeName().equals("global_path")) {
									global_path = node.getAttributes().getNamedItem("path").getNodeValue();
									if (node.getChildNodes().getLength() > 0) for (int node_i=0; node_i<node.getChildNodes().getLength(); node_i++){
										if (node.getChildNodes().item(node_i).getNodeType()==Node.ELEMENT_NODE){
											if (node.getChildNodes().item(node_i).getNodeName().equals("gallerydata_path")) pgallery_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("mp4_path")) mp4_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("script_path")) script_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
											else if (node.getChildNodes().item(node_i).getNodeName().equals("mp3_path")) mp3_path = node.getChildNodes().item(node_i).getAttributes().getNamedItem("path").getNodeValue();
										}
									}
									break;
								}
							}
						}
					}
				}

				// Used when the XML gives no global_path. Gallery, mp4 and mp3 paths then fall
				// back to global_path.
				if (global_path==null) global_path = "https://cdn.edition-host.example/";
				if (pgallery_path==null) pgallery_path = global_path;
				if (mp4_path==null) mp4_path = global_path;
				if (mp3_path==null) mp3_path = global_path;

				Links.LinkStyle edition_link_style = null;
				statusNumber=100000;
				nodeList = doc.getElementsByTagName("params");
				// The edition style is read only when exactly one params element exists. If
				// several linkStyle elements are present, the last one wins.
				if (nodeList.getLength()==1){
					NodeList linklist = nodeList.item(0).getChildNodes();
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("linkStyle"))
							{
								edition_link_style = Links.parseLinkStyle(node.getAttributes().getNamedItem("dat").getTextContent());
							}
						}
					}
				}

				statusNumber=1000000;
				nodeList = doc.getElementsByTagName("links");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					node = nodeList.item(i);
					NodeList linklist = node.getChildNodes();

					// The parent's id is 1-based. Page id "1" maps to index 0.
					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=1000000 + pagenum*1000;
					int rectLinksCount = 0;

					for(int linknum=0; linknum<linklist.getLength(); linknum++)
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							// Every element child is counted, not only link elements, so the array
							// can hold more slots than the loop below fills.
							++rectLinksCount;
						}
					}
					links.page[pagenum].allocateRectLinks(rectLinksCount);

					int rectLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("link"))
							{
								++rectLinkNum;
								// statusNumber accumulates as a progress marker for the error log.
								// On page id 3 (pagenum 2) it starts at 1002000 and reaches
								// 1002003 after the third link (0+1+2).
								statusNumber += rectLinkNum;

								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].rectLinks[rectLinkNum] = new Links.RectLink();

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].rectLinks[rectLinkNum].action = new ArrayList<Integer>(1);
									links.page[pagenum].rectLinks[rectLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								};

								// Style precedence is as follows. Without an action, the edition
								// style is used, else composeLinkStyle(-1). With an action, the
								// link's own linkStyle wins, then the edition style, then a style
								// composed from the first action.
								if (links.page[pagenum].rectLinks[rectLinkNum].action == null || links.page[pagenum].rectLinks[rectLinkNum].action.isEmpty()) links.page[pagenum].rectLinks[rectLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								else 
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].rectLinks[rectLinkNum].style = Player.composeLinkStyle(links.page[pagenum].rectLinks[rectLinkNum].action.get(0));
									}
								}
							}
						} 
					}
				}

				statusNumber=2000000;
				nodeList = doc.getElementsByTagName("polyLinks");
				for(int i=0; i<nodeList.getLength(); i++) 
				{
					node = nodeList.item(i);
					NodeList linklist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=2000000 + pagenum*1000;
					int polyLinksCount = 0;

					for(int linknum=0; linknum<linklist.getLength(); linknum++)
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							++polyLinksCount;
						}
					}

					links.page[pagenum].allocatePolyLinks(polyLinksCount);

					int polyLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							if (node.getNodeName().equals("polyLink")) 
							{
								++polyLinkNum;
								statusNumber += polyLinkNum;
								
								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].polyLinks[polyLinkNum] = new Links.PolyLink();

								links.page[pagenum].polyLinks[polyLinkNum].id = Integer.parseInt(attr_list.getNamedItem("id").getNodeValue());
								
								String coords = attr_list.getNamedItem("points").getNodeValue();
								if(!coords.equals("")) 
								{
									// Points have the form "x,y*x,y". For example, "10,20*30,40"
									// gives (10,20) and (30,40). A pair without exactly two parts
									// leaves its slot null, and an empty string leaves points
									// unset.
									String[] poly_coords = coords.split("\\*");
									links.page[pagenum].polyLinks[polyLinkNum].points = new PointF[poly_coords.length];
									for (int j=0; j<poly_coords.length; j++) 
									{
										String[] _coords = (poly_coords[j]).split("\\,");
										if (_coords.length==2)
										{
											links.page[pagenum].polyLinks[polyLinkNum].points[j] = new PointF(Integer.parseInt(_coords[0]), Integer.parseInt(_coords[1]));
										}
									}
								};

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].polyLinks[polyLinkNum].action = new ArrayList<Integer>();
									links.page[pagenum].polyLinks[polyLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								};

								if (links.page[pagenum].polyLinks[polyLinkNum].action == null || links.page[pagenum].polyLinks[polyLinkNum].action.isEmpty()) links.page[pagenum].polyLinks[polyLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								else
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].polyLinks[polyLinkNum].style  = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].polyLinks[polyLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].polyLinks[polyLinkNum].style = Player.composeLinkStyle(links.page[pagenum].polyLinks[polyLinkNum].action.get(0));
									}
								}
							}
						}
					}
				}


				statusNumber=3000000;
				nodeList = doc.getElementsByTagName("shapeLinks");
				for(int ishape=0; ishape<nodeList.getLength(); ishape++) 
				{
					node = nodeList.item(ishape);
					NodeList linklist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=3000000 + pagenum*1000;
					int shapeLinksCount=0;

					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							++shapeLinksCount;
						}
					}
					links.page[pagenum].allocateShapeLinks(shapeLinksCount);

					int shapeLinkNum = -1;
					for(int linknum=0; linknum<linklist.getLength(); linknum++) 
					{
						node = linklist.item(linknum);
						if (node.getNodeType()==Node.ELEMENT_NODE)
						{
							if (node.getNodeName().equals("shapelink")) 
							{
								++shapeLinkNum;
								statusNumber += shapeLinkNum;

								NamedNodeMap attr_list = node.getAttributes();
								links.page[pagenum].shapeLinks[shapeLinkNum] = new Links.ShapeLink();

								String shapeparam = attr_list.getNamedItem("shapeparam").getNodeValue();
								// Reads from index 8 up to the first ')'. For example, a value
								// whose text from index 8 on is "10,20,5,5)" gives x=10, y=20,
								// rx=5, ry=5. Fewer than four numbers, or no ')', throws and fails
								// the whole parse with 900000.
								String[] shape_coords = shapeparam.substring(8,shapeparam.indexOf(")")).split(",");

								links.page[pagenum].shapeLinks[shapeLinkNum].id = Integer.parseInt(attr_list.getNamedItem("id").getNodeValue());

								links.page[pagenum].shapeLinks[shapeLinkNum].x = Integer.parseInt(shape_coords[0]);
								links.page[pagenum].shapeLinks[shapeLinkNum].y = Integer.parseInt(shape_coords[1]);
								links.page[pagenum].shapeLinks[shapeLinkNum].rx = Integer.parseInt(shape_coords[2]);
								links.page[pagenum].shapeLinks[shapeLinkNum].ry = Integer.parseInt(shape_coords[3]);

								if(attr_list.getNamedItem("action")!=null) 
								{
									links.page[pagenum].shapeLinks[shapeLinkNum].action = new ArrayList<Integer>();
									links.page[pagenum].shapeLinks[shapeLinkNum].action.add(Player.getActionType(attr_list.getNamedItem("action").getNodeValue()));
								}
								;

								if (links.page[pagenum].shapeLinks[shapeLinkNum].action == null || links.page[pagenum].shapeLinks[shapeLinkNum].action.isEmpty())
								{
									links.page[pagenum].shapeLinks[shapeLinkNum].style = edition_link_style!=null?edition_link_style:Player.composeLinkStyle(-1);
								}
								else
								{
									if (attr_list.getNamedItem("linkStyle") != null)
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = Links.parseLinkStyle(attr_list.getNamedItem("linkStyle").getTextContent());
									}
									else if (edition_link_style != null)
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = edition_link_style;
									}
									else
									{
										links.page[pagenum].shapeLinks[shapeLinkNum].style = Player.composeLinkStyle(links.page[pagenum].shapeLinks[shapeLinkNum].action.get(0));
									}
								}
							}
						}
					}
				}
				
				statusNumber=6000000;
				nodeList = doc.getElementsByTagName("interactive");
				for(int paction=0; paction<nodeList.getLength(); paction++) 
				{
					node = nodeList.item(paction);
					NodeList actionlist = node.getChildNodes();

					int pagenum = Integer.parseInt(node.getParentNode().getAttributes().getNamedItem("id").getNodeValue()) - 1;
					statusNumber=6000000 + pagenum*1000;
					
					int photoGalleryCtr = 0;
					int videoCtr = 0;
					int picturesCtr = 0;
					int audiosCtr = 0;
					int youTubesCtr = 0;
					int textboxesCtr = 0;

					for(int actionitem=0; actionitem<actionlist.getLength(); actionitem++) 
					{
						node = actionlist.item(actionitem);
						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							// The gallery test comes before the name tests, so an element with
							// params_edmodul="gallery" counts as a gallery whatever its name. This
							// order must match the fill pass below, or the counters overrun the
							// allocated arrays.
							if (node.getAttributes().getNamedItem("params_edmodul")!=null && node.getAttributes().getNamedItem("params_edmodul").getNodeValue().equals("gallery")) 
							{
								++photoGalleryCtr;
							} 
							else if (node.getNodeName().equals("eDition_png") || node.getNodeName().equals("eDition_jpg") || node.getNodeName().equals("eDition_gif")) 
							{
								++picturesCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_flv")) 
							{
								++videoCtr;
							}
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_youtube")) 
							{
								++youTubesCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_mp3")) 
							{
								++audiosCtr;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_textbox")) 
							{
								++textboxesCtr;
							}
						}
					}

					interactive.page[pagenum].allocatePhotoGallery(photoGalleryCtr);
					interactive.page[pagenum].allocatePictures(picturesCtr);
					interactive.page[pagenum].allocateVideos(videoCtr);
					interactive.page[pagenum].allocateYouTubes(youTubesCtr);
					interactive.page[pagenum].allocateAudios(audiosCtr);
					interactive.page[pagenum].allocateTextboxes(textboxesCtr);
					// The entry map size is the sum of all six kinds counted on this page.
					interactive.page[pagenum].allocateEntryMap(picturesCtr + photoGalleryCtr + videoCtr + youTubesCtr + audiosCtr + textboxesCtr);

					int videosCounter = -1;
					int picturesCounter = -1;
					int photoGalleryCounter = -1;
					int audiosCounter = -1;
					int textboxesCounter = -1;

					for(int actionitem=0; actionitem<actionlist.getLength(); ++actionitem) 
					{
						node = actionlist.item(actionitem);

						if (node.getNodeType()==Node.ELEMENT_NODE) 
						{
							if (node.getAttributes().getNamedItem("params_edmodul")!=null && node.getAttributes().getNamedItem("params_edmodul").getNodeValue().equals("gallery")) 
							{
								++photoGalleryCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].photoGallery[photoGalleryCounter] = new Interactive.PhotoGallery();

								interactive.page[pagenum].photoGallery[photoGalleryCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath = attrs.getNamedItem("params_xmlpath").getNodeValue();
								NodeList galleryList = null;

								// For "inxml", the gallery data is embedded as root elements
								// inside this node. Otherwise galleryList stays null.
								if (interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath.equals("inxml")){
									galleryList = ((Element) node).getElementsByTagName("root");
								};

								interactive.page[pagenum].photoGallery[photoGalleryCounter].data = getAndParseGalleryXML(interactive.page[pagenum].photoGallery[photoGalleryCounter].id, interactive.page[pagenum].photoGallery[photoGalleryCounter].xmlPath,editionID, pgallery_path, interactive,isIncomplete, galleryList);
							} 
							else if (node.getNodeName().equals("eDition_png") || actionlist.item(actionitem).getNodeName().equals("eDition_jpg") || actionlist.item(actionitem).getNodeName().equals("eDition_gif")) 
							{
								++picturesCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].pictures[picturesCounter] = new Interactive.Picture();

								interactive.page[pagenum].pictures[picturesCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								
								// &vn= is added only when dat lacks it, while &vpn= is always
								// added. With dat "img.asp?id=7", code "C" and token "T", this
								// gives global_path + "img.asp?id=7&vn=C&vpn=T".
								interactive.page[pagenum].pictures[picturesCounter].path = global_path + attrs.getNamedItem("dat").getNodeValue() + 
									(attrs.getNamedItem("dat").getNodeValue().indexOf("&vn=")!=-1? "":"&vn=" + empty_code) + "&vpn=" + empty_token;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_flv")) 
							{
								++videosCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].videos[videosCounter] = new Interactive.Video();

								interactive.page[pagenum].videos[videosCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								if(attrs.getNamedItem("mp4")!=null) 
								{
									interactive.page[pagenum].videos[videosCounter].path = mp4_path + attrs.getNamedItem("mp4").getNodeValue();
								} 
								else 
								{
									// Without an mp4 attribute, the path is built as mp4_path +
									// "modules_files/video_mp4/<empty_code>/<id>.mp4".
									interactive.page[pagenum].videos[videosCounter].path = mp4_path + "modules_files/video_mp4/" + empty_code + "/" + interactive.page[pagenum].videos[videosCounter].id+ ".mp4";
								};
								if (attrs.getNamedItem("videoImage")!=null) interactive.page[pagenum].videos[videosCounter].image = mp4_path + attrs.getNamedItem("videoImage").getNodeValue();
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_youtube")) 
							{
								statusNumber +=photoGalleryCounter;
							} 
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_mp3")) 
							{
								++audiosCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].audios[audiosCounter] = new Interactive.Audio();

								interactive.page[pagenum].audios[audiosCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								interactive.page[pagenum].audios[audiosCounter].path = mp3_path + attrs.getNamedItem("mp3").getNodeValue() + "&vn=" + empty_code + "&vpn=" + empty_token;
							}
							else if (actionlist.item(actionitem).getNodeName().equals("eDition_textbox")) 
							{
								++textboxesCounter;
								statusNumber +=photoGalleryCounter;

								NamedNodeMap attrs = node.getAttributes();
								interactive.page[pagenum].textboxes[textboxesCounter] = new Interactive.TextBox();

								interactive.page[pagenum].textboxes[textboxesCounter].id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
								// [DEVICE] is replaced with "android", and the textbox id is
								// appended as txtId.
								interactive.page[pagenum].textboxes[textboxesCounter].path = global_path + attrs.getNamedItem("dat").getNodeValue().replace("[DEVICE]", "android") + "&vn=" + empty_code + "&vpn=" + empty_token+"&txtId="+interactive.page[pagenum].textboxes[textboxesCounter].id;
							}
						}
					}
				}
				
				if(tail_file==null) tail_file = new File(data_dump_path);
				if(tail_file.exists()) 
				{
					try 
					{
						long fileLength = tail_file.length();
						FileInputStream fileInputStream = new FileInputStream(data_dump_path);
						// The si/sui/ra/fr values sit in a comment within the last 100 bytes of
						// the dump.
						int tail_size = 100;
						byte tail[] = new byte[tail_size];
						fileInputStream.skip(fileLength-tail_size);
						tail_size = fileInputStream.read(tail);
						String tail_str = new String(tail, 0, tail_size);
						int tail_ind = tail_str.indexOf("<!-- si=");
						
						if(tail_ind!=-1) 
						{
							// Tokens are split on spaces, and the loop skips the first and last
							// ones. For example, "<!-- si=12 sui=34 fr=0 -->" gives siteId=12 and
							// siteUserId=34, while "<!--" and "-->" are never read.
							String[] vars = tail_str.substring(tail_ind, 100).split(" ");
							for(int i=1; i<vars.length-1; i++) 
							{
								if(vars[i].startsWith("si=")) 
								{
									mstaty.siteId = Integer.parseInt(vars[i].split("=")[1]);
								} else if(vars[i].startsWith("sui=")) 
								{
									mstaty.siteUserId = Integer.parseInt(vars[i].split("=")[1]);
								} 
								else if(deviceIsOnline && tail_included==false && vars[i].startsWith("ra=")) 
								{
									mstaty.randomASPid = vars[i].split("=")[1];
								}
								else if(vars[i].startsWith("fr=")) 
								{
									mstaty.reviewOnly = vars[i].split("=")[1].equals("1");
									if (mstaty.reviewOnly) 
									{
										// fr=1 sets reviewOnly and overrides mstaty.statusNumber
										// to 1001.
										mstaty.statusNumber = 1001;
									}
								}
							}
						}
						fileInputStream.close();
					} catch (Exception e) 
					{
						String msg = "FrontEnd.getAndParseEditionXML.fileXML.parse.Error: "+Common.formatException(e);
						Log.e("EditionPlayer5", msg);
						ErrorLog.add(msg);
					}
				}

				// paths needs at least two slots. It is written only on success.
				paths[0] = global_path;
				paths[1] = pgallery_path;
				statusNumber=0;
			}
			catch (Exception e) 
			{
				String msg = "FrontEnd.getAndParseEditionXML.main("+statusNumber+").Error: "+Common.formatException(e);
				Log.e("EditionPlayer5", msg);
				ErrorLog.add(msg);

				// remove the broken edition file
				new File(data_dump_path).delete();
				statusNumber = 900000;
			}
		};

		return statusNumber;
	}

}
