/*
 * Asks for a publication id, prefilled from the "additionalId" extra, and returns it to the
 * caller. finish is overridden so every exit sets the result. RESULT_OK with the text under "ID"
 * is returned only after the open button was pressed with non-empty text. Every other exit returns
 * RESULT_CANCELED, including the cancel button and the system back key.
 */
package com.quavaren.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zennevel.reader.R;

public class Search extends Activity {
	
	boolean performFetch = false;
	EditText textId;
	
	public Search(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		textId = (EditText)findViewById(R.id.publicationId);
		
		Intent intent = getIntent();
		int additionalId = intent.getIntExtra("additionalId", 0);
		// An id of 0, which is also the default when the extra is missing, leaves the field empty.
		if (additionalId == 0){
			textId.setText(null);
		}else{
			textId.setText(Integer.toString(additionalId));
		}
		
		final Button buttonOpenID = (Button)findViewById(R.id.buttonOpenId); 
        buttonOpenID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Empty text is ignored and the screen stays open.
            	if (!textId.getText().toString().equals("")){
                    performFetch = true;
                    finish();
            	}
            }
        });
        
		final Button buttonOpenIDCancel = (Button)findViewById(R.id.buttonOpenIdCancel); 
        buttonOpenIDCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

	@Override
	public void finish(){
		if (performFetch && !textId.getText().toString().equals("")){
			Intent intent = new Intent();
			intent.putExtra("ID", textId.getText().toString());
	        setResult(RESULT_OK, intent);
        }else{
			setResult(RESULT_CANCELED);
        }
		super.finish();
	}

}
