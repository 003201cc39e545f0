/*
 * Shows two captions and an editable name, all taken from the launching intent, and returns the
 * edited name under the NAME key with RESULT_OK.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class RenameAct extends Activity {
	// data
	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";
	public static final String NAME = "name";	
	 // controlls
    private TextView textViewCaption, textViewCaption2;
    private EditText editName; 
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    	
        setContentView(R.layout.rename);
        // controlls 
        textViewCaption = (TextView)findViewById(R.id.textViewCaption);
        textViewCaption2 = (TextView)findViewById(R.id.textViewCaption2);
        editName = (EditText)findViewById(R.id.editName);
        // Intent parameters
        Bundle b = getIntent().getExtras();
        // Without extras, the captions and the name field keep what the layout gives them.
        if (b != null) {
        	String caption = b.getString(CAPTION);
      		textViewCaption.setText(caption);
        	caption = b.getString(CAPTION2);
      		textViewCaption2.setText(caption);
        	caption = b.getString(NAME);
      		editName.setText(caption);
        }
    }
    
    public void cmOk (View v) {
		// create return parameters
		Intent resultData = new Intent();
		// read data
	 	String name = editName.getText().toString();
	 	// NAME is both the input key and the output key, so the caller reads the result under the
	 	// same name it sent. An emptied field returns an empty string.
	 	resultData.putExtra(NAME,name);
		// finish
		setResult(RESULT_OK, resultData);
        finish();
    }
    
    public void cmClear (View v) {
    	editName.setText("");
    }
}
