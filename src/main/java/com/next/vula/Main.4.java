package com.next.vula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.next.vula.templates.GenericAttachment;
import com.next.vula.templates.GradeBook;
import com.next.vula.templates.Resources;
import com.next.vula.templates.Site;
import com.next.vula.templates.VarsityNewsArticle;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class Main extends Activity implements View.OnClickListener {

	private Timer chatRoomTimer;
	private static MediaPlayer mediaPlayer;
	private LinearLayout mainContent;
	private ScrollView mainContentScroller;
	private int fileLayout,folderLayout,altBGBackgroundColor;
	private int chatBoxOwnerColor;
	private static Thread radioThread;
	
	
	private GlobalManager globalManager;

	private class FileUI{
		File file;
		public File getFile() {
			return file;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public FileUI(File file) {
			super();
			this.file = file;
		}
		 
	}
	
	private class DeleteFolder{
		RelativeLayout folderPanel;
		public DeleteFolder(RelativeLayout folderPanel) {
			super();
			this.folderPanel = folderPanel;
		}
		
	}
	
	private class FileUIMenu{
		File file;
		RelativeLayout folderPanel;
		RelativeLayout filePanel;
		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public RelativeLayout getFolderPanel() {
			return folderPanel;
		}

		public RelativeLayout getFilePanel() {
			return filePanel;
		}

		public FileUIMenu(File file, RelativeLayout folderPanel,
				RelativeLayout filePanel) {
			super();
			this.file = file;
			this.folderPanel = folderPanel;
			this.filePanel = filePanel;
		}
		
	}

	private class FolderUI{
		String folderName;
		ArrayList<RelativeLayout> pannels = new ArrayList<RelativeLayout>();
		boolean isOpen = false;
		public String getFolderName() {
			return folderName;
		}
		
		public ArrayList<RelativeLayout> getPannels() {
			return pannels;
		}

		public boolean isOpen() {
			return isOpen;
		}
		public void setOpen(boolean isOpen) {
			this.isOpen = isOpen;
		}

		public FolderUI(String folderName) {
			super();
			this.folderName = folderName;
		}
		
		public void insertFileUI(RelativeLayout filePannel){
			pannels.add(filePannel);
		}
		 
	}
	
	private class ClosableResourceFolder{
		ArrayList<RelativeLayout> resourceViews;
		Resources.Folder originalResources;
		int depth;
		boolean closed = true;
		
		public boolean isClosed() {
			return closed;
		}
		public void setClosed(boolean closed) {
			this.closed = closed;
		}
		public Resources.Folder getOriginalResources() {
			return originalResources;
		}
		public void setOriginalResources(Resources.Folder originalResources) {
			this.originalResources = originalResources;
		}
		public ArrayList<RelativeLayout> getResourceViews() {
			return resourceViews;
		}
		
		public int getDepth() {
			return depth;
		}
		public ClosableResourceFolder(ArrayList<RelativeLayout> resourceViews,
				Resources.Folder originalResources, int depth) {
			super();
			this.resourceViews = resourceViews;
			this.originalResources = originalResources;
			this.depth = depth;
		}
		
		
	}
	
	private void loadArticleIndex(VarsityNewsArticle article, boolean previousNav , boolean nextNav){
		try {
			TextView header = (TextView)((mainContent.findViewById(R.id.ArticleTitle)));
			header.setText(article.getTitle());
			
			((RelativeLayout)mainContent.findViewById(R.id.ArticleWebviewSpace)).removeAllViews();
			WebView webview = getMainWebview(false);
			String webViewString = "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"><script src=\"jquery.min.js\"></script> </head>";
			// Article HTML is cleaned with the relaxed whitelist; a null body shows only the head
			// with the stylesheet and script.
			String articleContent = article.getContent() == null ? "" : Jsoup.clean(article.getContent(), Whitelist.relaxed());
			// The asset base URL lets the relative css and script paths in the head resolve from
			// the app's assets.
			webview.loadDataWithBaseURL("file:///android_asset/", webViewString+articleContent, "text/html", "UTF-8", null);
			((RelativeLayout)mainContent.findViewById(R.id.ArticleWebviewSpace)).addView(webview);
			
			mainContent.findViewById(R.id.NextArticleButton).setVisibility((nextNav) ? View.VISIBLE : View.GONE);
			mainContent.findViewById(R.id.PreviousArticleButton).setVisibility((previousNav) ? View.VISIBLE : View.GONE);
			mainContentScroller.scrollTo(0, 0);
			
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	private void resetEmptyMargin(){
		RelativeLayout emptyMarginTemplate =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.no_use_margin,null,false);
		if(mainContent.findViewById(R.id.No_Use_Margin_15) != null)
			mainContent.removeView(mainContent.findViewById(R.id.No_Use_Margin_15));
		emptyMarginTemplate.setFocusable(true);
		emptyMarginTemplate.setFocusableInTouchMode(true);
		mainContent.addView(emptyMarginTemplate);
	}
 
	private void monitorChatRoom(final Site site,final String channelID){
		// Only one chat room poll runs at a time; the previous timer is cancelled before the new
		// one starts polling immediately and then every 15 seconds.
		if(chatRoomTimer != null){
			chatRoomTimer.cancel();
		}
		chatRoomTimer = new Timer();
		chatRoomTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				try{
					Log.d("Vula", "Updating Chat Room.");
					// Runs on the timer thread; requests for a site that is no longer selected are
					// skipped, and any exception, such as no selected site, is swallowed so the
					// timer keeps running.
					if(site.getId().equals(getSelectedSite().getId())){
						new UpdateChatroom(site,channelID).execute(new Void[]{});
					}
				}catch(Exception ignore){}
			}}, 0, 15000);
	}
	
	private String getChatboxTimeStamp(long timeStamp){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		// A future timestamp makes this negative, which is under 60 and so reads as less than a
		// minute ago.
		long differenceInSeconds = (System.currentTimeMillis() - timeStamp) / 1000;

		if(differenceInSeconds < 60){
			return "Less Than a Minute Ago";
		}else if(differenceInSeconds/3600 < 24){
			// Reused to hold milliseconds, not seconds, since the duration formatter is given the
			// raw difference.
			differenceInSeconds = System.currentTimeMillis() - timeStamp;
			return AppUtils.getDurationFormated(differenceInSeconds)+" Ago";
		}else{
			return dateFormat.format(timeStamp);
		}

	}

	private RelativeLayout populateChatTile(RelativeLayout chatTileTemplate,String author, String heading,String body,long date,String point,boolean isLast){
		if(body == null)
			return chatTileTemplate;

		body = Jsoup.parse(body).text();

		// The author is upper-cased before comparing, so this only matches when the stored user
		// name is upper case.
		boolean isOwner = author.toUpperCase().equals(globalManager.getUserCreds().getUserName());

		chatTileTemplate.setTag(point);
		// Bodies over 15000 characters keep the first 14999 and get " ..." appended, before links
		// and mentions are wrapped in markup.
		if(body.length() >  15000){
			body = body.substring(0,14999)+" ...";
		}

		// Runs on the plain text produced by Jsoup above, so the only tags Html.fromHtml sees are
		// the ones added here and by the mention rule.
		body = body.replaceAll("\\b(https?\\:\\/\\/[\\w\\d:#@%/;$()~_?!+-=.,&]+)", "<a href=\"$0\" style=\"color: #ffffff\" >$0</a>");
		// The match includes the preceding non-word character, so an @ at the very start of the
		// body is not bolded.
		body = body.replaceAll("(\\W)@[\\w]*", "<b>$0</b>");

		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomAuthor)).setText(heading);
		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomText)).setText(Html.fromHtml(body));
		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomText)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
		((TextView)chatTileTemplate.findViewById(R.id.ChatMessageDate)).setText(getChatboxTimeStamp(date));
		if(isOwner){
			chatTileTemplate.findViewById(R.id.ChatMessageBox).setBackgroundColor(getResources().getColor(chatBoxOwnerColor));
			((ImageView) chatTileTemplate.findViewById(R.id.ChatBoxCorner)).setImageResource(R.drawable.chat_triangle_owner);
		}
		if(isLast){
			chatTileTemplate.findViewById(R.id.ChatRoomTopMargin).setVisibility(View.VISIBLE);
		}
		return chatTileTemplate;
	}

	private void loadGradebook(GradeBook gradebook){
		if(gradebook == null || gradebook.getAssignments().size() == 0){
			showEmptyMessage("No Marks Available", null);
		}else{

			Collections.sort(gradebook.getAssignments());
			for(int i=0;i<gradebook.getAssignments().size();i++){
				GradeBook.GradeBookItem releventItem = (GradeBook.GradeBookItem) gradebook.getAssignments().get(i);
				String userComment = "Result: ";
				// A null grade or zero points reads as pending, which also keeps the division
				// below from dividing by zero.
				if ( releventItem.getGrade() != null && releventItem.getPoints() != 0 ) {
					// Example: grade 17 of 20 points gives 0.85, scaled to 85.0 percent; 2 of 3
					// gives 66.67.
					float percentage = releventItem.getGrade()/releventItem.getPoints();
					// Percentage rounded to two decimal places
					float scaledPercentage = Math.round(percentage*100.0f*100.0f)/100.0f;
					userComment = userComment+releventItem.getGrade()+"/"+releventItem.getPoints()+" ("+scaledPercentage+"%)";
				}else{
					userComment = userComment+"pending";
				}

				String fileName = releventItem.getItemName();
				if(releventItem.getComment() != null){
					userComment = userComment + "\n" + releventItem.getComment();
				}

				// Odd rows get the alternate background. The download button, tag and click
				// listener are cleared so gradebook rows do nothing when tapped.
				RelativeLayout template = createAndInsertServerPDF(fileName,userComment,null,null,(i%2==1));
				template.findViewById(R.id.serverPDFDownloadBTN).setVisibility(View.GONE);
				template.setTag(null);
				template.setOnClickListener(null);
			}
		}
	}

	// Removes every view that follows the sale top panel
	private void clearAds(){
		try{int count = mainContent.getChildCount();
		int startPoint = mainContent.indexOfChild(mainContent.findViewById(R.id.SaleTopPanel));
		int i=startPoint+1;
		while(i<count){
			// Each removal shifts the next view into the slot just after the sale top panel, so
			// the index is looked up again on every pass; the loop runs count-startPoint-1 times,
			// removing every view after the panel once. If the panel is absent, indexOfChild gives
			// -1 and views are removed from index 0.
			mainContent.removeViewAt(mainContent.indexOfChild(mainContent.findViewById(R.id.SaleTopPanel)) + 1);
			i++;
		}}catch(Exception e){e.printStackTrace();}
	}

	private ArrayList<RelativeLayout> loadResources(Resources.Folder resources, int beginFromPost,boolean animate,int depth){
		if(resources == null || resources.isEmpty()){
			showEmptyMessage("No Resources Available", null);
			return new ArrayList<RelativeLayout>();
		}else{
			ArrayList<RelativeLayout> folderViews = new ArrayList<RelativeLayout>();
			Site site = getSelectedSite();
			ArrayList<Resources.Resource> resourceList = resources.getResources();
			if(resourceList != null){
				// Lists are walked backwards and each item inserted at the same index, so they
				// appear in their original order; folders go in last and therefore sit above the
				// files.
				for(int i = resourceList.size()-1;i>=0;i--){
					Resources.Resource resource = resourceList.get(i);
					String[] properties = AppUtils.dataUnits(resource.getSize());
					// Shown as a link when the URL ends in .url in any case or the type is
					// text/url.
					RelativeLayout insert = createFilePanel(null,resource.getTitle(),properties[0]+" "+properties[1],(i%2==1),null,(resource.getUrl().toUpperCase().endsWith(".URL") || resource.getType().toLowerCase().equals("text/url")));
					// Indent grows by 10 units per nesting level.
					insert.findViewById(R.id.FileMinorContainer).setPadding(pixelConvert(depth*10), 0, 0 ,0);
					insert.findViewById(R.id.FileSubMenu).setVisibility(View.GONE);
					if(resource.getType().toLowerCase().equals("text/url"))
						insert.setTag(new GenericAttachment(resource.getUrl(),resource.getUrl(),(site == null) ? null : site.getTitle(),true)); 
						else
							insert.setTag(new GenericAttachment(resource.getTitle(),resource.getUrl(),(site == null) ? null : site.getTitle(),false)); 
						mainContent.addView(insert,beginFromPost);
					folderViews.add(insert);
				}
			}
			ArrayList<Resources.Folder> folderList = resources.getFolders();
			if(folderList != null){
				for(int i = folderList.size()-1;i>=0;i--){
					Resources.Folder folder = folderList.get(i);
					RelativeLayout insert = createFolderPanel(folder.getFolderName(),null);
					if(animate){
						fadeAnimation(insert.findViewById(R.id.FolderName), 0, 1, 300, new Random().nextInt(300),true,true,null);
						fadeAnimation(insert.findViewById(R.id.FolderContainerIcon), 0, 1, 300, new Random().nextInt(300),true,true,null);
					}
					insert.findViewById(R.id.TrashFolder).setVisibility(View.GONE);
					// The child depth is stored for use when this folder is opened; its views list
					// starts empty.
					insert.setTag(new ClosableResourceFolder(new ArrayList<RelativeLayout>(), folder, depth+1));
					mainContent.addView(insert, beginFromPost);
					insert.findViewById(R.id.FolderMinorContainer).setPadding(pixelConvert(depth*10), 0, 0, 0);
					folderViews.add(insert);
				}
			}
			if(animate){
				// The separator goes to the very top of the content, not at the insertion point.
				addSeperatorToContent();
			}
			return folderViews;
		}
	} 

	private RelativeLayout createFolderPanel(String folderName,FolderUI folderUI){
		RelativeLayout template = (RelativeLayout) LayoutInflater.from(this).inflate(folderLayout,null,false);
		((TextView)template.findViewById(R.id.FolderName)).setText(folderName);
		template.setTag(folderUI);
		template.setOnClickListener(this);
		template.findViewById(R.id.TrashFolder).setTag(new DeleteFolder(template));
		template.findViewById(R.id.TrashFolder).setOnClickListener(this);
		return template;
	}

	private RelativeLayout createFilePanel(RelativeLayout folderPanel,String fileName,String fileSubtitle, boolean isOdd, File fileObject,boolean link){
		RelativeLayout template = (RelativeLayout) LayoutInflater.from(this).inflate(fileLayout,null,false);
		((TextView)template.findViewById(R.id.FileName)).setText(fileName);
		((TextView)template.findViewById(R.id.FileNameSubtitle)).setText(fileSubtitle);
		if(isOdd){
			template.findViewById(R.id.FileViewContainer).setBackgroundColor(getResources().getColor(altBGBackgroundColor));
		}
		if(fileName.toLowerCase().endsWith(".pdf")){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_pdf);
		}
		if(fileName.toLowerCase().endsWith(".jpg") 
				|| fileName.toLowerCase().endsWith(".jpeg") 
				|| fileName.toLowerCase().endsWith(".png")){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_image);
		}
		if(link){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_link);
		}
		// The file can be null, as for server resources; the submenu keeps both the owning folder
		// panel and this panel so a rename can update both.
		template.setTag(new FileUI(fileObject));
		template.setOnClickListener(this);
		template.findViewById(R.id.FileSubMenu).setTag(new FileUIMenu(fileObject,folderPanel,template));
		template.findViewById(R.id.FileSubMenu).setOnClickListener(this);
		return template;
	}
	
	private void addSeperatorToContent(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View seperatorView = inflater.inflate(R.layout.seperator,null,false);
		mainContent.addView(seperatorView,0);
	}
	
	private String[] getTradeSortOption(){
		// The dropdown view is stored as the tag of the sort dropdown anchor.
		View dropdown = (View) mainContent.findViewById(R.id.SaleSortDropdown).getTag();
		String sortOption = ((Button)dropdown.findViewById(R.id.SaleSortButton)).getText().toString();
		String[] sortArgs = null;
		// "Sort By" is the button's unselected label and gets the same newest-first order; an
		// unknown label returns null.
		if(sortOption.equals("Newest") || sortOption.equals("Sort By")){
			sortArgs =  new String[]{"createEpoch","desc"};
		}else if(sortOption.equals("Most Expensive")){
			sortArgs = new String[]{"price","desc"};
		}else if(sortOption.equals("Least Expensive")){
			sortArgs = new String[]{"price","asc"};
		}else if(sortOption.equals("Oldest")){
			sortArgs = new String[]{"createEpoch","asc"};
		}
		return sortArgs;
	}

	private void displayNoDownloadsFoldersMessage(){
		showEmptyMessage("You Have No Downloads", "All in due time, "+globalManager.getUserProfile().getFirstName());
	}
	
	private String getRadioStreamButtonText(){
		// The button text follows whether a radio thread has been started, not whether playback
		// has begun.
		return (radioThread == null) ? "Tap To Start Streaming":"Tap To Stop Streaming";
	}



	public void radioStream(boolean state){
		if(state){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try{
						// A player left from an earlier start is stopped and released before a new
						// one is made.
						if(mediaPlayer != null){
							radioStream(false);
						}
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource("http://listenlive-c2p1.ndstream.net:8130/");
						// prepare() blocks on the network, which is why this runs on its own
						// thread; failures are swallowed and leave no player playing.
						mediaPlayer.prepare();
						mediaPlayer.start();
					}catch(Exception e){}
				}
			};
			radioThread = new Thread(runnable);
			radioThread.start();
		}else{
			if(mediaPlayer != null){
				try{Log.d("Vula", "Starting radio stream");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					// Clearing the thread reference switches the button text back to the start
					// prompt.
					radioThread = null;
				}catch(Exception ignore){}
			}
		}
	}

	private void renameDiag(final FileUIMenu fileMenu,String errorMessage) {
		try{
			final EditText fileNameEditText = new EditText(this);
			final File file = fileMenu.getFile();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( null);
			if(errorMessage != null){
				builder.setMessage(errorMessage);
			}
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// An empty entry closes the dialog without renaming and without hiding the
						// keyboard.
						if(fileNameEditText.getText().toString().length() == 0 ){
							return;
						}
						File toRenameFile = file;
						String name = toRenameFile.getName();
						String ext = "";
						if(name.lastIndexOf(".") != -1){
							ext = name.substring(name.lastIndexOf("."));
						}
						String value = fileNameEditText.getText().toString().trim();
						
						// Keep the original extension when the new name has none
						if(ext.length() != 0 && fileNameEditText.getText().toString().lastIndexOf(".") == -1){
							value = value+ext;
						}

						File compareFolder = new File(file.getParent());
						// Name clashes are checked case-insensitively; on a clash the dialog
						// reopens with an error and the entered text is lost.
						for(File compareAgainst:compareFolder.listFiles()){
							if(compareAgainst.getName().equalsIgnoreCase(value)){
								renameDiag(fileMenu,"File name exists already.");
								return;
							}
						}
						File newFile = new File(file.getParent(), value);
						// The result of renameTo is not checked, so the panel and stored file
						// update even if the rename fails.
						toRenameFile.renameTo(newFile);
						((TextView)fileMenu.getFilePanel().findViewById(R.id.FileName)).setText(value);
						fileMenu.setFile(newFile);
						((FileUI)fileMenu.getFilePanel().getTag()).setFile(newFile);
					} catch (Exception e) {}
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fileNameEditText.getWindowToken(), 0);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fileNameEditText.getWindowToken(), 0);
				}
			});
			AlertDialog dialog = builder.create();
			fileNameEditText.setSingleLine();
			fileNameEditText.setText("");
			dialog.setView(fileNameEditText);
			// The keyboard is forced open only on the first showing, not when reopened after an
			// error.
			if(errorMessage == null){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			dialog.show();
		}catch(Exception ignored){
		}
	}
 
	private void recursiveDelete(ArrayList<RelativeLayout> childViews){
		RelativeLayout child;
		// Nested folder views are removed depth-first before their parent panel.
		for(int i=0;i<childViews.size();i++){
			child = childViews.get(i);
			if(child.getTag() != null && child.getTag() instanceof ClosableResourceFolder){
				recursiveDelete(((ClosableResourceFolder)child.getTag()).getResourceViews());
			}
			mainContent.removeView(child);
		}
	}
 

}
