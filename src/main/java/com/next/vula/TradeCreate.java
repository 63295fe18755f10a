/*
 * Runs a form screen for creating or editing one sale advert held in a SaleItem. Form fields are
 * copied into the item by populateSaleItem before every check, sync or state save, and copied back
 * out by applyItemToFields when an item arrives by intent or restored state. A picked photo is
 * decoded at reduced size, turned upright, written to the cache directory and uploaded by
 * uploadImage. The URL that comes back is kept as the upload button's tag and read back as the
 * picture URL. SyncSaleItem sends the item through GlobalManager and closes the screen with
 * RESULT_OK on success; both tasks hold the screen orientation while they run.
 */
package com.next.vula;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.next.vula.templates.SaleItem;
import com.rennevio.vulapackage.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class TradeCreate extends Activity implements OnClickListener{

	EditText contactName,contactEmail,contactNumber,adTitle,adPrice,adDescription;
	Button category,upload,publish,saveDraft,delete,deleteUpload;
	TextView correctionText;
	WebView image;
	
	/**
	 * The item being edited. Each path that validates, syncs or saves state first refreshes it
	 * from the form with populateSaleItem.
	 */
	SaleItem saleItem;
	GlobalManager globalManager;
	Analytics analytics;
	
	/**
	 * SELECT_PHOTO is the request code sent with the gallery pick intent.
	 */
	private static final int SELECT_PHOTO = 100,CAMERA_REQUEST=101;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dark_general_sale_create);
		// The window spans the screen width while its height wraps the form.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		analytics = new Analytics(getApplicationContext());
	
		contactName = (EditText)findViewById(R.id.createOwnerName);
		contactEmail = (EditText)findViewById(R.id.createEmailAddress);
		contactNumber=(EditText)findViewById(R.id.createPhoneNumber);
		adTitle = (EditText)findViewById(R.id.createTitle);
		adPrice = (EditText)findViewById(R.id.createAdvertPrice);
		adDescription = (EditText)findViewById(R.id.createDescription);
		category = (Button)findViewById(R.id.createCategory);
		upload = (Button)findViewById(R.id.createImageUpload);
		image = (WebView)findViewById(R.id.createImageWebview);
		publish = (Button)findViewById(R.id.CreatePublishButton);
		saveDraft=(Button)findViewById(R.id.CreateDraft);
		delete=(Button)findViewById(R.id.CreateDelete);
		deleteUpload=(Button)findViewById(R.id.CreateRemoveImage);
        correctionText=(TextView)findViewById(R.id.CreateCorrectionText);
        correctionText.setVisibility(View.GONE);
        image.setWebChromeClient(new WebViewSaleProgress((TextView)findViewById(R.id.SaleProgressText)));
			
		// Without a restored GlobalManager the profile, university and sync calls below have
		// nothing to use, so the screen closes at once.
		globalManager=StateManager.restoreManager(this);
		if(globalManager==null){
			finish();
			return;
		}
		
		
		// An item passed under "tradeItem" is edited in place; otherwise a new one gets a random
		// UUID and a creation time in whole seconds.
		saleItem=(SaleItem)getIntent().getSerializableExtra("tradeItem");
		if(saleItem!=null){
			applyItemToFields();
		}else{
			saleItem = new SaleItem();
			saleItem.setSaleID(UUID.randomUUID().toString());
			saleItem.setCreateEpoch(System.currentTimeMillis()/1000);
			contactName.setText(globalManager.getUserProfile().getDisplayName());
			contactEmail.setText(globalManager.getUserProfile().getEmail());
			// onClick tests for this exact "Discard" label to tell a new advert from an existing
			// one, so changing the text changes what the delete button does.
			delete.setText("Discard");
			deleteUpload.setVisibility(View.GONE);
			findViewById(R.id.SaleLoadingProgress).setVisibility(View.GONE);
		}
		
		
		deleteUpload.setOnClickListener(this);
		delete.setOnClickListener(this);
		upload.setOnClickListener(this);
		category.setOnClickListener(this);
		publish.setOnClickListener(this);
		saveDraft.setOnClickListener(this);
		delete.setOnClickListener(this);
		
		if(analytics!=null){
			analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Create Form Opened", true);
		}
		if(saleItem==null){
			finish();
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Form contents are written into the item first so unsaved edits survive recreation of the
		// activity.
		populateSaleItem();
		outState.putSerializable("saleItem", saleItem);
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			if(savedInstanceState.getSerializable("saleItem")!=null){
				saleItem=(SaleItem) savedInstanceState.getSerializable("saleItem");
				applyItemToFields();
				// populateSaleItem stores -1 for an empty or unparsable price and
				// applyItemToFields writes it out as "-1", so the field is cleared to show it
				// blank again.
				if(saleItem.getPrice().intValue()==-1){
					adPrice.setText("");
				}
			}
		}
	
	
	/**
	 * Null and zero-length count as empty; text of only spaces does not.
	 */
	private boolean isEmpty(String input){
		if(input==null||input.length()==0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * @return 
	 *defines requirements for Save Draft
	 * and returns an error message if there is one  
	 */
	private String checkRequirements(){
		// A draft needs only a title and a category other than the placeholder, and this
		// comparison ignores case.
		if(isEmpty(saleItem.getTitle())){
			return "Please provide a title before saving.";
		}else if(saleItem.getCategory().equalsIgnoreCase("Select Category")){
			return "Please select a category before saving.";
		}else{
			return null;
		}
	}
	
	
	/**
	 *@return
	 * defines requirements for checking an item before publishing
	 * and returns an error message if there is one
	 */
	private String checkItem(){
		
		// Checks run in order and only the first failure is reported: name, at least one of email
		// and phone, title, a price of zero or more, description, then a chosen category.
		if(isEmpty(saleItem.getOwnerName())){
			return "Please provide a name";
		}else if(isEmpty(saleItem.getOwnerEmail())&&isEmpty(saleItem.getOwnerContact())){
			return "Please provide an email address or contact number";
		}else if(isEmpty(saleItem.getOwnerContact())&&isEmpty(saleItem.getOwnerEmail())){
			return "Please provide an email address or contact number";	
		}else if(isEmpty(saleItem.getTitle())){
			return "Please provide an advert title";
		}else if(saleItem.getPrice() < 0){
			return "Please provide a price";
		}else if(isEmpty(saleItem.getDescription())){
			return "Please provide a description";
		}else if(saleItem.getCategory().equals("Select Category")){
			return "Please provide a category";
		}else if(!AppUtils.isValidEmail(saleItem.getOwnerEmail())){
			return "Please provide a valid email address";
		}else if(AppUtils.isAlpha(saleItem.getOwnerContact())){
			return "Please provide a valid contact number";
		}else{
			return null;
		}		
	}
	
	private void applyItemToFields(){
		// An exception while filling the views is printed, and fields not yet reached keep their
		// current text.
		try{				
			Log.d("Vula", "Opening: "+ saleItem.toString());
			contactName.setText(saleItem.getOwnerName());
			contactEmail.setText(saleItem.getOwnerEmail());
			contactNumber.setText(saleItem.getOwnerContact());
			adTitle.setText(saleItem.getTitle());
			adPrice.setText(saleItem.getPrice().toString());
			adDescription.setText(saleItem.getDescription());
			category.setText(saleItem.getCategory());
			// The upload button's tag carries the current picture URL; populateSaleItem reads it
			// back, and a null tag means no picture.
			upload.setTag(saleItem.getPictureURL());		
			if(saleItem.getPictureURL()!=null){
				image.setWebViewClient(new WebViewSale(findViewById(R.id.SaleLoadingProgress)));
				image.loadData("<img style='width:100%; height:auto;' src='"+saleItem.getPictureURL()+"'></img>", "text/html; charset=UTF-8", null);
				upload.setText("Change Image");
				deleteUpload.setVisibility(View.VISIBLE);
			}else{
				deleteUpload.setVisibility(View.GONE);
				image.setVisibility(View.GONE);
				findViewById(R.id.SaleLoadingProgress).setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	
	private void populateSaleItem(){
		
		
		// The owner location ID joins the university short name and the user name with a hyphen,
		// then encodes the result.
		saleItem.setOwnerLocID(AppUtils.safeEncode(globalManager.getUniversity().getUniversityNameShort()+"-"+globalManager.getUserCreds().getUserName()));
		saleItem.setOwnerName(AppUtils.safeEncode(contactName.getText().toString()));
		saleItem.setOwnerEmail(AppUtils.safeEncode(contactEmail.getText().toString()));
		saleItem.setOwnerContact(AppUtils.safeEncode(contactNumber.getText().toString()));
		saleItem.setTitle(AppUtils.safeEncode(adTitle.getText().toString()));
		try{
			// An empty price, or text Integer.parseInt rejects such as "12.50", becomes -1;
			// checkItem treats that as missing and a draft save turns it into 0.
			saleItem.setPrice((adPrice.getText().length()==0)?-1:Integer.parseInt(adPrice.getText().toString()));
		}catch(Exception e){
			saleItem.setPrice(-1);
		}
		saleItem.setDescription(AppUtils.safeEncode(adDescription.getText().toString()));
		saleItem.setCategory(AppUtils.safeEncode(category.getText().toString()));
		// The tag is set to null when the image is removed, so the null check keeps the picture
		// URL null.
		saleItem.setPictureURL((upload.getTag()==null)?null:AppUtils.safeEncode(upload.getTag().toString()));				
	}


	@Override
	public void onClick(View v) {
		
			// The picture is cleared only when one is set; the WebView gets a plain WebViewClient
			// before loading about:blank, and both the tag and the item's URL are cleared so later
			// syncs carry no picture.
			if(v.getId()==R.id.CreateRemoveImage){
				if(upload.getTag()!=null){
					image.setVisibility(View.GONE);
					image.setWebViewClient(new WebViewClient());
					image.loadUrl("about:blank");
					upload.setText("Upload");
					upload.setTag(null);
					saleItem.setPictureURL(null);
					deleteUpload.setVisibility(View.GONE);
				}
			}
			if(v.getId()==R.id.createImageUpload){
				dispatchTakePictureIntent();
			}
			if(v.getId()==R.id.CreateDelete){
				// A new advert is simply closed; an existing one asks whether it sold and syncs
				// the answer as status 8 for yes or 9 for no.
				if(delete.getText().equals("Discard")){
					finish();	
				}else{
					// Fields are refreshed first so the status sync also sends any edits made on
					// screen.
					populateSaleItem();
					AlertDialog.Builder builder=new AlertDialog.Builder(TradeCreate.this);
				    builder.setView(getCustomTextView("Did you manage to sell this item?"));
				    
				    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int which){
				    		dialog.dismiss();
				    		saleItem.setSaleStatus(8);
							new SyncSaleItem().execute();
				    		
				    	}
				    });
				    builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int which){
				    		dialog.dismiss();
							saleItem.setSaleStatus(9);
							new SyncSaleItem().execute();
				    	}
				    });
				    Dialog alert=builder.show();
				    alert.setCanceledOnTouchOutside(true);
				}
			}
			
			if(v.getId()==R.id.CreateDraft){
				populateSaleItem();
				String errer= checkRequirements();
				if(errer!=null){
					// A failed check shows its message in the correction text at the top of the
					// form, and the scroller is moved back there.
					correctionText.setText(errer);
					correctionText.setVisibility(View.VISIBLE);
					((ScrollView)findViewById(R.id.CreateScroller)).scrollTo(0, 0);
				}else{
					correctionText.setVisibility(View.GONE);
					saleItem.setSaleStatus(1);
					// Drafts allow a missing price, so the -1 marker is sent as 0.
					if(saleItem.getPrice()==-1){saleItem.setPrice(0);}
					new SyncSaleItem().execute();
				}
			}
			
			// Publishing needs every check in checkItem to pass and syncs with status 0.
			if(v.getId()==R.id.CreatePublishButton){
				populateSaleItem();
				String errer=checkItem();
				if(errer!=null){
					correctionText.setText(errer);
					correctionText.setVisibility(View.VISIBLE);
					((ScrollView)findViewById(R.id.CreateScroller)).scrollTo(0, 0);
				}else{
					correctionText.setVisibility(View.GONE);
					saleItem.setSaleStatus(0);
					new SyncSaleItem().execute();				
				}
			}
			
			if(v.getId()==R.id.createCategory){
			final ArrayAdapter<String> categoryOptions= new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);  
				// The constants are copied into a new list before sorting, so
				// AppConstants.TRADE_CATEGORIES itself is not reordered.
				ArrayList<String> categories=new ArrayList<String>(Arrays.asList(AppConstants.TRADE_CATEGORIES));
				Collections.sort(categories);
			categoryOptions.addAll(categories);
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setAdapter(categoryOptions, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The chosen label becomes the button text, which populateSaleItem stores as
					// the category and the checks compare with "Select Category".
					category.setText(categoryOptions.getItem(which));
					dialog.dismiss();		
				}
			});
			builder.setTitle(null);
			Dialog dialog=builder.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	
}
	
	
	
	/**
	 * -1 and -2 select the screen width and height in pixels, which are then scaled again as dp;
	 * any other value is converted from dp, so 15 at density 2.0 gives 30.
	 */
	public int pixelConvert(int value) {
		DisplayMetrics metrics=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) (value==-1?TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics.widthPixels,getResources().getDisplayMetrics()):
		(value==-2?TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics.heightPixels,getResources().getDisplayMetrics()):
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,getResources().getDisplayMetrics())));
		
		
	}
	
	/**
	 * Divides the pixel result by scaledDensity for use with setTextSize; with density and
	 * scaledDensity both 2.0, 15 becomes 30 and then 15.0.
	 */
	public float pixelConvertS(int value) {
		float scale = getResources().getDisplayMetrics().scaledDensity;
		return pixelConvert(value)/scale;
	}

	/**
	 * Builds the centred white text view used as the body of this screen's dialogs, with 15 dp
	 * padding on every side.
	 */
	public TextView getCustomTextView(String text){
		TextView tv=new TextView(this);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(pixelConvertS(AppConstants.DIALOG_TEXT_SIZE));
		tv.setTextColor(Color.WHITE);
		int pad=pixelConvert(15);
		tv.setPadding(pad,pad,pad,pad);
		return tv;
	}
	
	/**
	 * Reads EXIF orientation from the URI's path and maps it to 90, 180 or 270 degrees, with
	 * anything else or a read error giving 0. A result of 0 falls back to the MediaStore
	 * orientation column, and when no row is found 0 is returned.
	 */
	public static int DetermineOrientation(Activity context,Uri path){
		int rotate =0;     
		try{          
			ExifInterface exif= new  ExifInterface(path.getPath());
		
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);      
			switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break; 
		     }	     
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} 
		if(rotate==0){
		String[] orientationColumn={MediaStore.Images.Media.ORIENTATION};
		Cursor cur= context.managedQuery(path, orientationColumn, null, null, null);
		int orientation=-1;
		if(cur!=null&&cur.moveToFirst()){
			orientation=cur.getInt(cur.getColumnIndex(orientationColumn[0]));
		}
		return (orientation==-1)?rotate:orientation;
		}else{
			return rotate;
		}	
   }
	
	/**
	 * Decodes in two passes: the first reads only the image bounds, the second decodes pixels with
	 * a power-of-two sample size so the longer side lands near 1024.
	 */
	private Bitmap decodeFile(Uri data){
		InputStream inpStream=null;
		try{
			BitmapFactory.Options option= new BitmapFactory.Options();
			option.inJustDecodeBounds=true;
			inpStream=getContentResolver().openInputStream(data);
			BitmapFactory.decodeStream(inpStream, null, option);
			inpStream.close();
			
			int scale=1;
			int targetSize=1024;
			// For a 3000 pixel side, 1024/3000 is about 0.341, its log base 0.5 is about 1.55,
			// ceil gives 2 and the scale is 4, decoding at 750; a 2048 side gives scale 2 and
			// 1024.
			if(option.outHeight> targetSize || option.outWidth> targetSize){
				scale=(int) Math.pow(2, (int)Math.ceil(Math.log(targetSize/
						(double)Math.max(option.outHeight, option.outWidth))/Math.log(0.5)));
			}
			option=new BitmapFactory.Options();
			option.inSampleSize=scale;
			inpStream=getContentResolver().openInputStream(data);
			Bitmap bitmap=BitmapFactory.decodeStream(inpStream, null, option);
			inpStream.close();
			return bitmap;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// A decode that throws leaves the open stream to be closed here
			try{
				if(inpStream!=null)inpStream.close();
			}catch(IOException e){}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK){
			return;
		}
		Uri uriPic=data.getData();

		try{
			try{
			
			Bitmap bmp=decodeFile(uriPic);
			
			Matrix mat=new Matrix();
			mat.postRotate(DetermineOrientation(this, uriPic));
			bmp=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			
			// The cache file is named after the URI's last path segment, so picking the same image
			// again overwrites the same file.
			File tempFile=new File(getCacheDir(),uriPic.getLastPathSegment());
			tempFile.createNewFile();
			
			ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
			// Quality 100 writes the reduced image at the highest JPEG quality before upload.
			bmp.compress(CompressFormat.JPEG, 100, byteOut);
			byte ba[]=byteOut.toByteArray();
			
			FileOutputStream fileOut=new FileOutputStream(tempFile);
			try{
				fileOut.write(ba);
				fileOut.flush();
			}finally{
				fileOut.close();
			}
			new uploadImage(tempFile).execute();
		}catch(Exception e){
			e.printStackTrace();
		}

		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Uploads one cached image file in the background and shows the returned URL in the WebView;
	 * the same file is reused on retry.
	 */
	public class uploadImage extends AsyncTask< Void, Void, String >{
		ProgressDialog progressDialog;
		File file;
		
		public uploadImage( File file){
			this.file=file;
			}
		@Override
        protected void onPreExecute()
        {
			// Orientation is held so a rotation does not recreate the activity while the dialog
			// and the task still refer to it.
			lockScreen(true);
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The NullPointerException is caught for the case where no view has focus.
			try{
			imm.hideSoftInputFromWindow(TradeCreate.this.getCurrentFocus()
					.getWindowToken(), 0);}
			catch(NullPointerException e){}
			// If the window is no longer valid the dialog is not shown, and onPostExecute only
			// dismisses it when the activity is not finishing.
			try{
			progressDialog=new ProgressDialog(TradeCreate.this);
			progressDialog.setMessage("Uploading Image...");
			progressDialog.setCancelable(false);
			progressDialog.show();}
			catch(WindowManager.BadTokenException f)
			{}
        }
		@Override
		protected String doInBackground(Void... arg0) {
			SakaiStoreS3 sakaiStoreS3 = new SakaiStoreS3(globalManager);
			// A null URL from uploadFile is handled in onPostExecute as a failed upload.
			String tempImageURL=sakaiStoreS3.uploadFile(file);
			Log.d("Vula", "Image Uploaded To: "+ tempImageURL);
			return tempImageURL;
					
		}
		
		@Override
        protected void onPostExecute(String result) {
			try{
			if(progressDialog!=null&&TradeCreate.this!=null&&!TradeCreate.this.isFinishing()){
			 if (progressDialog.isShowing()) {
				 progressDialog.dismiss();
			 }}}
			catch(WindowManager.BadTokenException e)
			{}
			lockScreen(false);
			if(result!=null){
				image.setVisibility(View.VISIBLE);
				// The view is cleared with a plain client first, and WebViewSale is attached only
				// for loading the new image.
				image.setWebViewClient(new WebViewClient());
				image.loadUrl("about:blank");
				image.setWebViewClient(new WebViewSale(findViewById(R.id.SaleLoadingProgress)));
				image.loadData("<img style='width:100%; height:auto;' src='"+result+"'></img>", "text/html; charset=UTF-8", null);
			
				upload.setText("Change Image");
				// Storing the URL in the tag is what makes populateSaleItem send it as the picture
				// URL.
				upload.setTag(result);
				deleteUpload.setVisibility(View.VISIBLE);
				if(analytics!=null){
					analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Image Upload Success", true);
				}
			}else{
				image.setVisibility(View.GONE);
				AlertDialog.Builder builder=new AlertDialog.Builder(TradeCreate.this);
			    builder.setView(getCustomTextView("Failed to upload image. Try again?"));
			    
			    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			    	public void onClick(DialogInterface dialog, int which){
			    		dialog.dismiss();
						// Retry uploads the same cached file with a new task.
						new uploadImage(file).execute();
			    	}
			    });
			    
			    builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
			    	public void onClick(DialogInterface dialog, int which){
			    		
			    	}
			    });
			    Dialog alert=builder.show();
			    alert.setCanceledOnTouchOutside(true);
				if(analytics!=null){
					analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Image Upload Failed", true);
				}
				
			}

		}

	}
	
	/**
	 * Opens a picker for any image type; the choice arrives in onActivityResult.
	 */
	private void dispatchTakePictureIntent(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PHOTO);
	}
	
    // Fixes the orientation to the current one while a background task runs; false releases it
    public void lockScreen(boolean lock){
    	try {
    	if(lock){
    		
    		 Display display = getWindowManager().getDefaultDisplay(); 
    		 int tempRotation = display.getRotation();
    	     int nHeight;
    	     int nWidth;
    	    	if (Build.VERSION.SDK_INT < 13) {
    	    		nHeight = display.getHeight();
    	    		nWidth = display.getWidth();
    	    	 } else {
    	    		 Point size = new Point();
    	    		 display.getSize(size);
    	    	    nHeight = size.y;
    	    	    nWidth = size.x;
    	    	 }
    	    	// The current rotation and the longer screen side together choose a fixed
    	    	// orientation; for example ROTATION_90 with width greater than height locks
    	    	// landscape, otherwise reverse portrait.
    	    	switch (tempRotation) {
    	    	case Surface.ROTATION_0:
    	    		if(nHeight>nWidth){
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    		}else{
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	    		}
    	    		break;
    	    	case Surface.ROTATION_90:
    	    		if(nWidth>nHeight){
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	    		}else{
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	    		}
    	    		break;
    	    	case Surface.ROTATION_180:
    	    		if(nHeight>nWidth){
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	    		}else{
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	    		}
    	    		
    	    		break;
    	    	case Surface.ROTATION_270:
    	    		if(nWidth>nHeight){
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	    		}else{
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    		}
    	    		break;
    	    	default:
    	    		if(nHeight>nWidth){
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    		}else{
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	    		}
    	    		break;
    	    	}	
    	}else{
    		// Unspecified hands orientation back to the system; any exception in this method is
    		// ignored and leaves orientation unchanged.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    	}catch(Exception e){}
    }
    
	/**
	 * Sends the current item through GlobalManager in the background, then closes the screen on
	 * success or offers a retry.
	 */
	private class SyncSaleItem extends AsyncTask <Void, Void, Boolean>{
		ProgressDialog syncProgress;
        @Override
        protected void onPreExecute()
        {
        	lockScreen(true);
    		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when a view has focus, since there is no window token
            // otherwise.
            if(TradeCreate.this.getCurrentFocus()!=null){
                imm.hideSoftInputFromWindow(TradeCreate.this.getCurrentFocus().getWindowToken(), 0);
            }
    		try{
    			syncProgress= ProgressDialog.show(TradeCreate.this, null,"Syncing...",true);
    			syncProgress.setCancelable(false);
    		}catch(BadTokenException e){}
        }

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Log.d("Vula", "Syncing: "+ saleItem.toString());
			// The sync runs off the main thread and its Boolean decides between closing and the
			// retry dialog.
			return globalManager.syncSaleItem(saleItem, TradeCreate.this);
		}
		
        @Override
        protected void onPostExecute(Boolean result)
        {
        	
        	lockScreen(false);
        	try{
        		if(syncProgress.isShowing()){
                	syncProgress.dismiss();	
                }
        	}catch(BadTokenException e){}
        	

        	if(result){
        		Intent resultIntent=new Intent();
				// RESULT_OK is set before finish so the calling activity receives it.
				setResult(RESULT_OK,resultIntent);
				finish();
				if(analytics!=null){
					analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Sync Complete", true);
				}
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(TradeCreate.this);
			    builder.setView(getCustomTextView("Failed to Sync"));
			    
			    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
			    	public void onClick(DialogInterface dialog, int which){
			    		// An AsyncTask can run only once, so a retry starts a new SyncSaleItem.
			    		new SyncSaleItem().execute();;
			    	}
			    });
			    
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			    	public void onClick(DialogInterface dialog, int which){
			    		dialog.dismiss();
			    	}
			    });
			    Dialog alert=builder.show();
			    alert.setCanceledOnTouchOutside(true);
				if(analytics!=null){
					analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Sync Failed", true);
				}
			}
		}
	}
}
