/*
 * Searches the text of one edition through an HTTP request and lists the matches grouped by page,
 * returning the chosen page's hits to the caller. Submitting a query, or changing the search type
 * while text is present, calls performSearch, which runs taskOnlineTextSearch off the UI thread.
 * onPostExecute parses the reply into searchResultsList, groups it by page into
 * consolidatedResults, and fills resultPages and the list rows in the same ascending page order.
 * Tapping a row records its position and calls finish, which packs that page's hit rectangles into
 * a TextSearchParceable; leaving any other way returns RESULT_CANCELED.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;

import com.quavaren.player.auxiliary.Common;
import com.quavaren.player.parcels.TextSearchParceable;
import com.quavaren.player.underthehood.Requests;
import com.zennevel.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class TextSearch extends Activity {
	
	private static final String TAG = "PageViewer5";
	SearchView searchText;
	Spinner spinner;
	ListView listView;
	ProgressBar progressBar;
	ArrayAdapter<String> adapter;
	
	private String projectName;
	private String editionTitle;
	private int editionId;
	
	/**
	 * Stays true unless a list row was tapped; finish uses it to choose between returning a parcel
	 * and RESULT_CANCELED.
	 */
	private boolean noSelection;
	private int selectedResult;
	private String[] searchResults;
	private List<SearchResult> searchResultsList;
	private LinkedHashMap<Integer, ResultsOnPage> consolidatedResults; 
	/**
	 * Page ids in the same order as the list rows, so a row position indexes straight into it.
	 */
	private List<Integer> resultPages = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_search);

		Intent parentIntent = getIntent();
		editionId = parentIntent.getIntExtra("editionId", 1);
		projectName = parentIntent.getStringExtra("projectName");
		editionTitle = parentIntent.getStringExtra("editionTitle");
		String lastSearchText = parentIntent.getStringExtra("lastSearchText");
		
		progressBar = (ProgressBar) findViewById(R.id.progressTextSearch);
		progressBar.setVisibility(View.GONE);
		noSelection = true;
		searchText = (SearchView) findViewById(R.id.searchText);

		final int lastSearchType = parentIntent.getIntExtra("lastSearchType", 0);
		spinner = (Spinner) findViewById(R.id.spinnerTextSearchType);
		List<String> list = new ArrayList<String>();
	     list.add("Exact");
	     list.add("Any Word");
	     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	     dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     spinner.setAdapter(dataAdapter);
	     // Restores the previous search type; position 0 is Exact and position 1 is Any Word.
	     spinner.setSelection(lastSearchType);
	    if (lastSearchText != null){searchText.setQuery(lastSearchText, true);}
		Button backButton = (Button)findViewById(R.id.buttonBackTextSearch); 
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	            noSelection = true;
	            finish();
			}
		});
		
        searchText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        @Override
	        public boolean onQueryTextSubmit(String query) {
	      	  performSearch();
	        	return true;
	        }
	        @Override
	        public boolean onQueryTextChange(String newText) {
	        	return false;
	        }
      });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      	  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      		  // if there is text, a search was previously performed, research
				if (searchText.getQuery().toString().length() > 0){
					// Changing the search type reruns the search so the list reflects the new
					// type.
					performSearch();
				}
      	  }
      	  public void onNothingSelected(AdapterView<?> parent) {
      	  }
        });
        
        listView = (ListView) findViewById(R.id.listTextSearch);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		selectedResult = position;
        		noSelection = false;
        		finish();
        	}
		});
    }
    
    @Override
	public void finish()
	{
        if (!noSelection){
        	// construct parcel with results for the selected page only
			int resultPageSection = resultPages.get(selectedResult);
			TextSearchParceable textSearchParceable = new TextSearchParceable();
			// The page's counter counts every hit stored for it, so the four arrays hold exactly
			// the hits whose pageId matches. The index counter starts at -1 so the first match is
			// written at index 0.
			int occurences = consolidatedResults.get(resultPageSection).counter;
			int[] x1 = new int[occurences];
			int[] x2 = new int[occurences];
			int[] y1 = new int[occurences];
			int[] y2 = new int[occurences];
			int counter = -1;
			
			for (int x = 0; x < searchResultsList.size(); x++){
				if (searchResultsList.get(x).pageId == resultPageSection){
					counter++;
					// Each array takes its coordinate of the hits in the order they were parsed.
					x1[counter] = searchResultsList.get(x).x1;
					x2[counter] = searchResultsList.get(x).x2;
					y1[counter] = searchResultsList.get(x).y1;
					y2[counter] = searchResultsList.get(x).y2;
				}
			}
			
			// Set parcel with search results for page and search settings
			textSearchParceable.set(
					resultPageSection, 
					occurences, 
					x1, 
					x2, 
					y1, 
					y2, 
					searchText.getQuery().toString(), 
					spinner.getSelectedItemPosition()
			);
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("com.editiondigital.android.TextSearchResults", textSearchParceable);
			setResult(RESULT_OK,returnIntent);
        }else{
            setResult(RESULT_CANCELED);
        }        
		super.finish();
	}
    
    private void performSearch(){
		progressBar.setVisibility(View.VISIBLE);
		// The old rows are removed and the progress bar is shown while the request runs;
		// onPostExecute hides it again.
		listView.setAdapter(null);
		String searchString = searchText.getQuery().toString();
		// The server gets the type as a 1-based number: "1" for Exact, "2" for Any Word.
		String searchType = Integer.toString(spinner.getSelectedItemPosition() + 1);
	  
		new taskOnlineTextSearch().execute(new String[] {searchString, searchType});
    }
    
    private class taskOnlineTextSearch extends AsyncTask<String, Integer, String> {
        @Override 
        protected String doInBackground(String... arg){
			// The query text and names are URL-encoded. rnd is a random value that makes each
			// request URL differ; because % keeps the sign, it lies between -63999999 and
			// 63999999.
			String response = Requests.getResponseFromURL(
					"https://cdn.reader.example/editionFlashFiles/search.asp?" +
					"sg=android" + 
					"&rnd=" + (new Random().nextInt() % 64000000) +
					"&ty=" + arg[1] +
					"&vid=" + editionId +
					"&vn=" + Common.urlEncode(projectName) +
					"&vpn=" + Common.urlEncode(editionTitle) +
					"&src=" + Common.urlEncode(arg[0])
			);
			// Any reply without "sr=" is logged and turned into null, which onPostExecute treats
			// as no result.
			if (response.contains("sr=")){
			}else{
				Log.e(TAG, "taskOnlineTextSearch("+arg[0]+":"+arg[1]+").response="+response);
				response = null;
			}
			return response;
		}
		
		@Override 
        protected void onPostExecute(String response){
			// On a null reply or one containing "searchNotFound", the list stays empty because
			// performSearch cleared it, and only the progress bar is hidden.
			if (response!=null && !response.contains("searchNotFound")){
				if (searchResultsList == null){
					searchResultsList = new ArrayList<SearchResult>();
				}else{ 
					searchResultsList.clear();
				}
				
				// The response is "sr=" followed by page records separated by "|||";
				// each record has 4 fields separated by "||": the page id first and the hits last,
				// the hits being separated by "|" and each given as text,x1,y1,x2,y2
				String[] records = response.substring(3,response.length()-3).split("\\|\\|\\|");
				for (int x = 0; x < records.length; x++){
					String[] searchResult = records[x].split("\\|\\|");
					if (searchResult.length == 4){
						int pageId =  Integer.parseInt(searchResult[0]);
						String[] hits = searchResult[3].split("\\|");
						for (int y = 0; y < hits.length; y++){
							String[] coords = hits[y].split(",");
							if (coords.length == 5){
								searchResultsList.add(new SearchResult(pageId, coords));
						    }
						}
					}
				}

				if (consolidatedResults == null){
					consolidatedResults = new LinkedHashMap<Integer, ResultsOnPage>(5);
				}else{
					consolidatedResults.clear();
				}

				// group the hits by page, counting them and collecting the distinct texts found
				for (int x = 0; x < searchResultsList.size(); x++){
					int mapKey = searchResultsList.get(x).pageId;
					if (consolidatedResults.get(mapKey)!=null){
						ResultsOnPage resultsOnPage = consolidatedResults.get(mapKey);
						String text = searchResultsList.get(x).text;
						boolean found = false;
						// A text is added only when it is not already in the page's comma-joined
						// list; e.g. hits "cat", "dog", "cat" on page 4 give counter 3 and text
						// "cat, dog".
						String[] pageTexts = resultsOnPage.text.split("\\, ");
						for (int y = 0; y < pageTexts.length; y++){
							if (pageTexts[y].equals(text)){
								found = true;
							}
						}
						resultsOnPage.incCounter();
						if (!found){
							resultsOnPage.text = (resultsOnPage.text + ", " + text);
							consolidatedResults.put(mapKey, resultsOnPage);
						}
					}else{
						// The first hit on a page creates its entry, with its counter already at
						// 1.
						consolidatedResults.put(mapKey, new ResultsOnPage(searchResultsList.get(x).text));
					}
				}

				// The consolidatedResults map is composed of page results, this needs to be translated to a single list of field values
				searchResults = new String[consolidatedResults.size()];
				// keySet follows insertion order, which is the order pages first appear in the
				// reply; sorting then puts the page ids in ascending order, which both the rows
				// and finish rely on.
				Object[] pageIds = consolidatedResults.keySet().toArray();
				if (resultPages == null){
					resultPages = new ArrayList<Integer>();
				}
				resultPages.clear();
				for (int x = 0; x < consolidatedResults.size(); x++){
					resultPages.add((Integer)pageIds[x]);
				}
				Collections.sort(resultPages, new Comparator<Integer>() {
			        @Override
			        public int compare(Integer integer1, Integer integer2) 
			        {
			            return integer1.compareTo(integer2);
			        }
			    });
				for (int x = 0; x < resultPages.size(); x++){
					int index = resultPages.get(x);
					// Example row: "Page 7: 2 hits - cat, dog"; a single hit reads "1 hit".
					searchResults[x] = "Page " + index + 
							": " + consolidatedResults.get(index).counter + 
							(consolidatedResults.get(index).counter == 1 ? " hit " : " hits ") + "- " + 
							consolidatedResults.get(index).text;
				}
				
				// The rows are backed by searchResults, whose index matches resultPages, so an
				// item click position maps directly to a page id.
				adapter = new ArrayAdapter<String> (TextSearch.this, android.R.layout.simple_list_item_1, android.R.id.text1, searchResults);
				listView.setAdapter(adapter);
				Log.d(TAG, "TextSearch.hits=" + searchResultsList.size());
			}
			progressBar.setVisibility(View.GONE);
		}
    }
    
    private class ResultsOnPage{
    	String text;
    	/**
    	 * Starts at 1 because an entry is only created for a page's first hit.
    	 */
    	int counter = 1;
    	public ResultsOnPage(String textToStore){
    		text = textToStore;
    	}
    	public void incCounter(){
    		counter += 1;
    	}
    }
    
    /*
     * A single hit on a page: the matched text and its bounding box,
     * built from the fields text,x1,y1,x2,y2
     */
    private class SearchResult{
    	int pageId;
    	String text;
    	int x1;
    	int x2;
    	int y1;
    	int y2;
    	public SearchResult(int pageToStore, String[] coordsArray){
    		this.pageId = pageToStore;
    		this.text = coordsArray[0]; 
    		this.x1 = Integer.parseInt(coordsArray[1]);
    		this.y1 = Integer.parseInt(coordsArray[2]); 
    		this.x2 = Integer.parseInt(coordsArray[3]); 
    		this.y2 = Integer.parseInt(coordsArray[4]); 
    	}
    }

}
