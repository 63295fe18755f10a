package com.next.vula;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.next.vula.animation.QuickMenu;
import com.next.vula.templates.Advert;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.GenericAttachment;
import com.next.vula.templates.SaleItem;
import com.next.vula.templates.Site;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Main extends Activity implements View.OnClickListener{

	private GlobalManager globalManager;
	private Schedular schedular;
	private Analytics analytics;
	
	private boolean errorOccured = false;

	private LinearLayout leftMenu, mainContent;
	private RelativeLayout radioBanner;
	
	private SlidingMenu slidingMenu;
	
	private static MediaPlayer mediaPlayer;
	
	private int saleExpandedLayout;

	/**
	 * Holds a downloads folder's file rows and whether they are currently inserted in mainContent.
	 */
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

		public FolderUI(String folderName){
			this.folderName = folderName;
		}

		public void insertFileUI(RelativeLayout fileUIPannel){
			pannels.add(fileUIPannel);
		}

	}

	private class FileUI{
		File file;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public FileUI(File file){
			this.file = file;
		}
	}

	private class DeleteFolder{
		RelativeLayout folderPanel;

		public DeleteFolder(RelativeLayout folderPanel){
			this.folderPanel = folderPanel;
		}
	}

	/**
	 * Tag for a file's long-press menu. It keeps both panels so deleting the file can also remove
	 * an emptied folder.
	 */
	private class FileUIMenu{
		File file;
		RelativeLayout folderPanel, filePanel;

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

		public FileUIMenu(File file, RelativeLayout folderPanel, RelativeLayout filePanel){
			this.file = file;
			this.folderPanel = folderPanel;
			this.filePanel = filePanel;
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch below reads session state, so a missing manager, missing site list or
		// missing analytics sends the user back to login instead of risking a crash later.
		if(globalManager == null || globalManager.getCurrentSessionSites() == null || analytics == null){
			goBackToLogin(false);
			return;
		}
		
		if(v.getTag() instanceof Site){
			Site selectedSite = (Site)v.getTag();
			
			deselectAllSiteTabs();
			setMenuButtonSelected(selectedSite.getView(), selectedSite.getTitle(), selectedSite);
			bootstrapRightMenu(selectedSite);
			
			slidingMenu.showContent(true);

			analytics.postAnalyticTag(globalManager.getUniversity(), selectedSite.getTitle(), false);
			
			globalManager.setPersistantSelection(new PersistantSelection(selectedSite.getId()));
			
			schedular.add(new LoadSiteContent(selectedSite));
			
		}else if(v.getTag() instanceof Site.Tool){
			if(v.getTag() == null)
				return;
			
			deselectAllSiteTabs();deselectAllToolTabs();
			
			Site.Tool placeHolderTool = (Site.Tool)v.getTag();
			
			Site selected = Utils.getSiteWithID(globalManager.getCurrentSessionSites(), placeHolderTool.getSiteId());
			Site.Tool tool = selected.getToolWithID(placeHolderTool.getId());
			
			// The tag holds a placeholder tool. When the session's site has a tool with the same
			// ID, that live instance is used instead, so the view and selection are attached to
			// the object the rest of the app sees.
			if(!(tool == null))
				placeHolderTool = tool;
			
			// The clicked view is stored on the tool so setMenuButtonSelected can highlight it.
			// This holds whether or not the placeholder was replaced.
			placeHolderTool.setView(v);
			
			bootstrapRightMenu(selected);

			setMenuButtonSelected(selected.getView(), null, selected);
			setMenuButtonSelected(placeHolderTool.getView(), placeHolderTool.getTitle(), selected);
			
			globalManager.setPersistantSelection(new PersistantSelection(selected.getId(), placeHolderTool.getId()));
			
			slidingMenu.showContent(true);

			analytics.postAnalyticTag(globalManager.getUniversity(), selected.getTitle() + " - " + placeHolderTool.getTitle(), false);
	
			schedular.add(new LoadToolContent(selected, placeHolderTool));
			
		}else if(v.getId() == R.id.SaleSortDropdown){
			// The dropdown's tag holds the sort/category button container. Its presence inside
			// SaleMinor is the open/closed state, and the icon is switched to match it.
			if(mainContent.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer) == null){
				((LinearLayout)mainContent.findViewById(R.id.SaleMinor)).addView((View)v.getTag());
				((ImageView)v).setImageResource(R.drawable.icon_sortup);
			}else{
				((LinearLayout)mainContent.findViewById(R.id.SaleMinor)).removeView(mainContent.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
				((ImageView)v).setImageResource(R.drawable.icon_sort);
			}
		}else if(v.getTag() instanceof LoadTradeCreate){
			Intent i = new Intent(getApplicationContext(), TradeCreate.class);
			i.putExtra("tradeItem", ((LoadTradeCreate)v.getTag()).getSaleItem());
			// This fixed flag value is passed as is. The same value is used for every activity
			// launched from this class.
			i.addFlags(67141632);
			startActivityForResult(i, AppConstants.RESPONSE_CODE.TRADE_REFRESH.ordinal());
		}else if(v.getId() == R.id.SaleCreateButton){
			Intent i = new Intent(getApplicationContext(), TradeCreate.class);
			i.addFlags(67141632);
			startActivityForResult(i, AppConstants.RESPONSE_CODE.TRADE_REFRESH.ordinal());
		}else if(v.getId() == R.id.SaleCancelSearch){
			((EditText)mainContent.findViewById(R.id.SaleSearch)).setText("");
			// Clearing the text and then re-running the search button's click reloads the
			// unfiltered list. The cancel button is disabled until a new search re-enables it.
			onClick(mainContent.findViewById(R.id.SaleSearchButton));
			v.setEnabled(false);
		}else if(v.getId() == R.id.SaleSortButton){

			//dropdown of sorting / searching toggle for market lists


			final ArrayAdapter<String> sortFilterOption = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			sortFilterOption.add("Newest");
			sortFilterOption.add("Oldest");
			sortFilterOption.add("Most Expensive");
			sortFilterOption.add("Least Expensive");

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			builderSingle.setAdapter(sortFilterOption, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = sortFilterOption.getItem(which);

					((Button)((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleSortButton)).setText(item);

					clearAds();

					// getTradeSortOption returns the sort field at index 0 and the direction at
					// index 1, matching the default load's "createEpoch", "desc".
					String[] order = getTradeSortOption();
					((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleSortButton).setEnabled(false);

					
					//loads trade based off search parameters
					new LoadUCTTrade(((Button)((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleCategoryButton)).getText().toString(), 
							((EditText)findViewById(R.id.SaleSearch)).getText().toString(), "*",  "0", order[0], order[1], 0, false, true).execute();

					dialog.dismiss();
				}
			});

			builderSingle.setTitle(null);
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);

		}else if(v.getTag() instanceof TradeSearchCategories){

			ArrayList<String> categories = ((TradeSearchCategories)v.getTag()).getCategories();

			// "All" is added to the list held by the tag itself. The contains check keeps repeated
			// opens from adding it twice, and the sort below also reorders that same list.
			if(!categories.contains("All"))
				categories.add("All");

			Collections.sort(categories);

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			final ArrayAdapter<String> sortFilterOption = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			for(String s : categories)
				sortFilterOption.add(s);
			builderSingle.setAdapter(sortFilterOption, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = sortFilterOption.getItem(which);

					((Button)((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleCategoryButton)).setText(item);
					((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleCategoryButton).setEnabled(false);

					clearAds();

					String[] order = getTradeSortOption();

					new LoadUCTTrade(item, ((EditText)findViewById(R.id.SaleSearch)).getText().toString(), "*", "0", order[0], order[1], 0, false, true).execute();

					dialog.dismiss();
				}
			});

			builderSingle.setTitle(null);
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);

		}else if(v.getId() == R.id.SaleMyAdsButton){
			
			mainContent.findViewById(R.id.SaleMyAdsButton).setEnabled(false);
			
			// The button's label is the state. "My Ads" means the full list is showing; any other
			// label means the user's own ads are showing.
			if(((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).getText().toString().equals("My Ads")){
				hideKeyboard();
				clearAds();

				// An owner is identified as university short name, "-", then user name. The same
				// format is compared at the ad-expand step to decide ownership.
				new LoadUCTTrade("*", "*", globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName(), "*", "createEpoch", "desc", 0, false, true).execute();

				((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).setText("Go Back");
				setTitle("My Ads", true);

				mainContent.findViewById(R.id.SaleMinor).setVisibility(View.GONE);
				mainContent.findViewById(R.id.SaleDevider).setVisibility(View.GONE);
			}else{
				setTitle("UCT Trade", true);

				clearAds();

				String searchCategory = ((Button)((View) ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag())).findViewById(R.id.SaleCategoryButton)).getText().toString();
				String searchSummary = ((EditText)findViewById(R.id.SaleSearch)).getText().toString();

				String[] sortOrder = getTradeSortOption();

				new LoadUCTTrade(searchCategory, searchSummary, "*", "0", sortOrder[0], sortOrder[1], 0, false, true).execute();

				((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).setText("My Ads");

				mainContent.findViewById(R.id.SaleMinor).setVisibility(View.VISIBLE);
			}

		}else if(v.getTag() instanceof LoadTradeSearch){
			mainContent.findViewById(R.id.SaleSearchButton).setEnabled(false);

			LoadUCTTrade loadTrade = ((LoadTradeSearch)v.getTag()).getE();
			String searchSummary = ((EditText)mainContent.findViewById(R.id.SaleSearch)).getText().toString();
			loadTrade.setSearchTerm(searchSummary);
			mainContent.findViewById(R.id.SaleCancelSearch).setVisibility(searchSummary.length() == 0 ? View.GONE : View.VISIBLE);

			clearAds();
			loadTrade.execute();

		}else if(v.getTag() instanceof LoadUCTTrade){
			//reload button was pressed

			mainContent.removeView(v);
			((LoadUCTTrade)v.getTag()).execute();
		}else if(v.getTag() instanceof SaleItem){

			//expand ad
			SaleItem saleItem = (SaleItem) v.getTag();

			// The index is read before the view is removed, so the replacement view takes the same
			// slot in the list.
			int indexOfView = mainContent.indexOfChild(v);

			// A non-null parent means this view is the expanded form. The collapsed view is put
			// back and the link cleared, so the next tap expands again.
			if(saleItem.getParent() != null){

				v.setVisibility(View.GONE);
				mainContent.removeView(v);
				mainContent.addView(saleItem.getParent(), indexOfView);

				saleItem.setParent(null);
				return;
			}

			// The collapsed view is remembered before it is removed so it can be restored on the
			// next tap.
			saleItem.setParent(v);
		
			mainContent.removeView(v);
			hideKeyboard();

			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 'at' HH:mmaaa");

			RelativeLayout saleExpanded = (RelativeLayout) LayoutInflater.from(this).inflate(saleExpandedLayout, null, false);

			((TextView)saleExpanded.findViewById(R.id.GeneralExpandTitle)).setText(saleItem.getTitle());
			((TextView)saleExpanded.findViewById(R.id.GeneralExpandDate)).setText(sdf.format(new Date(saleItem.getCreateEpoch() * 1000L)) + "\n" + saleItem.getOwnerName());
			((TextView)saleExpanded.findViewById(R.id.SaleDetails)).setText("Price: R" + saleItem.getPrice() + " | Ad Views: " + saleItem.getViewCount());

			((TextView)saleExpanded.findViewById(R.id.GeneralExpandContent)).setText(Html.fromHtml(saleItem.getDescription()));
			((TextView)saleExpanded.findViewById(R.id.GeneralExpandContent)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());

			// Owners get the edit button and their view does not count. Everyone else has the view
			// counted locally and then sent to the server.
			if(saleItem.getOwnerLocID().equals(globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName())){
				saleExpanded.findViewById(R.id.DraftButton).setOnClickListener(this);

				saleExpanded.findViewById(R.id.DraftButton).setTag(new LoadTradeCreate(saleItem));
			}else{
				saleExpanded.findViewById(R.id.DraftButton).setVisibility(View.GONE);
				
				saleItem.setViewCount(saleItem.getViewCount() + 1);
				new IncSaleId().execute(saleItem);
			}

			// Status 0 hides the draft message. Any other status leaves it visible.
			if(saleItem.getSaleStatus() == 0){
				saleExpanded.findViewById(R.id.GeneralDraftMessage).setVisibility(View.GONE);
			}

			if(saleItem.getOwnerEmail() != null && saleItem.getOwnerEmail().length() != 0){

				((TextView)saleExpanded.findViewById(R.id.SaleEmail)).setText(Html.fromHtml("Email: <a href='mailto:" + saleItem.getOwnerEmail()
						+ "?subject=UCT Trade: " + saleItem.getTitle() + "'>" + saleItem.getOwnerEmail() + "</a>"));

				((TextView)saleExpanded.findViewById(R.id.SaleEmail)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
			}else{
				saleExpanded.findViewById(R.id.SaleEmail).setVisibility(View.GONE);
			}

			if(saleItem.getOwnerContact() != null && saleItem.getOwnerContact().length() != 0){

				((TextView)saleExpanded.findViewById(R.id.SalePhoneNumber)).setText(Html.fromHtml("Contact: <a href='tel:" + saleItem.getOwnerContact() + "'>" + saleItem.getOwnerContact() + "</a>"));

				((TextView)saleExpanded.findViewById(R.id.SalePhoneNumber)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
			}else{
				saleExpanded.findViewById(R.id.SalePhoneNumber).setVisibility(View.GONE);
			}

			// The picture URL is HTML-encoded before it goes into the src attribute, so quotes in
			// it cannot end the attribute early.
			if(!(saleItem.getPictureURL() == null || saleItem.getPictureURL().length() == 0)){
				String data = "<img style='width:100%; height:auto;' src='" + TextUtils.htmlEncode(saleItem.getPictureURL()) + "'></img>";
				
				((WebView)saleExpanded.findViewById(R.id.GeneralExpandContentWebview)).
				setWebChromeClient(new WebViewSaleProgress((TextView)saleExpanded.findViewById(R.id.SaleProgressText)));
				
				((WebView)saleExpanded.findViewById(R.id.GeneralExpandContentWebview)).
				setWebViewClient(new WebViewSale(saleExpanded.findViewById(R.id.SaleLoadingProgress)));
				((WebView)saleExpanded.findViewById( R.id.GeneralExpandContentWebview)).
				loadData(data, "text/html; charset=UTF-8", null);

			}else{
				saleExpanded.findViewById(R.id.GeneralExpandContentWebview).setVisibility(View.GONE);
				saleExpanded.findViewById(R.id.SaleLoadingProgress).setVisibility(View.GONE);
			}

			saleExpanded.setTag(saleItem);
			saleExpanded.setOnClickListener(this);
			
			mainContent.addView(saleExpanded, indexOfView);
			
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Item Expanded", true);
			
			//end expand
		}else if(v.getTag() instanceof ChatChannelSelection){
			final ChatChannelSelection c = (ChatChannelSelection)v.getTag();
			
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			final ArrayAdapter<String> sortFilterOption = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			// Rooms with a null or empty name are listed as "Default".
			for(String selection : c.getChatRoomDetails().values()){
				if(selection == null || selection.length() == 0)
					selection = "Default";
				
				sortFilterOption.add(selection);
			}
			builderSingle.setAdapter(sortFilterOption, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = sortFilterOption.getItem(which);
					
					// A room is matched back by its displayed name. If two rooms show the same
					// name, the first key found in map iteration wins.
					for(String chatRoomID : c.getChatRoomDetails().keySet()){
						// unnamed rooms are listed as "Default"
						String roomName = c.getChatRoomDetails().get(chatRoomID);
						if(roomName == null || roomName.length() == 0)
							roomName = "Default";
						
						if(roomName.equals(item)){
							
							Site site = getSelectedSite();
							
							if(site != null)
								site.setPreferredChatChannel(chatRoomID);

							break;
						}
					}
		
					// The current page is reloaded so the newly preferred channel is used.
					resumeFromState();
					
				}
			});

			builderSingle.setTitle("Select Chat Room");
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);
			
		}else if(v.getTag() instanceof ChatContainer){
			ChatContainer chat = (ChatContainer)v.getTag();

			new PostChat(chat).execute();

		}else if(v.getTag() instanceof ChatRoomPage){

			try{
				// The view two positions after the "more" button is made focusable again. If no
				// such child exists, the exception is ignored.
				mainContent.getChildAt(mainContent.indexOfChild(v) + 2).setFocusable(true);
				mainContent.getChildAt(mainContent.indexOfChild(v) + 2).setFocusableInTouchMode(true);
			}catch(Exception e){
			}

			mainContent.removeView(v);

			ChatRoomPage chatRoom = (ChatRoomPage)v.getTag();
			new LoadChatRoom(chatRoom.getChatroom(), chatRoom.getChatRoomID(), null, chatRoom.getPage(), false).execute();

		}else if(v.getTag() instanceof RemindMeButtonContainer){//open reminder me dialog

			GeneralFeedSortable feedItem = ((RemindMeButtonContainer)v.getTag()).getItem();

			Intent i = new Intent(getApplicationContext(), Reminder.class);	
			i.addFlags(67141632);
			i.putExtra("indexOfFeedItem", mainContent.indexOfChild((View)v.getParent()));
			i.putExtra("reminderitem", (Serializable)feedItem);
			i.putExtra("allowCancel", globalManager.hasNotificationForGeneralItemWithID(feedItem.getID()));

			startActivityForResult(i, AppConstants.RESPONSE_CODE.REMINDER.ordinal());

		}else if(v.getTag() instanceof ClosableResourceFolder){

			ClosableResourceFolder folder = (ClosableResourceFolder)v.getTag();
			// Opening inserts the folder's resources directly after the folder view. Closing
			// removes every view it added. The icon is chosen from the old state, so the state is
			// flipped last.
			if(folder.isClosed()){
				//open
				folder.getResourceViews().addAll(loadResources(folder.getOriginalResources(), mainContent.indexOfChild(v) + 1, false, folder.getDepth()));
			}else{
				//close
				recursiveDelete(folder.getResourceViews());
			}
			
			((ImageView)v.findViewById(R.id.FolderContainerIcon)).setImageResource(folder.isClosed() ? R.drawable.folder_icon_open : R.drawable.folder_icon);
			
			folder.setClosed(!folder.isClosed());
		}else if(v.getTag() instanceof FolderUI){

			try{
				FolderUI folder = (FolderUI)v.getTag();

				// Each panel is inserted right after the folder view, so panels appear in reverse
				// order of the list. Exceptions are ignored.
				for(RelativeLayout r : folder.getPannels()){
					if(!folder.isOpen){
						mainContent.addView(r, mainContent.indexOfChild(v) + 1);
					}else{
						mainContent.removeView(r);
					}
				}
				((ImageView)v.findViewById(R.id.FolderContainerIcon)).setImageResource(folder.isOpen ? R.drawable.folder_icon : R.drawable.folder_icon_open);
				
				folder.setOpen(folder.isOpen ? false : true);
			}catch(Exception e){
			}
		}else if(v.getTag() instanceof FileUI){
			openFile(((FileUI)v.getTag()).getFile().getAbsolutePath());

		}else if(v.getTag() instanceof FileUIMenu){
			try{
				final FileUIMenu f = (FileUIMenu)v.getTag();

				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setMessage(null);

				builder.setPositiveButton("Rename File", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						renameDiag(f, null);
					}
				});
				builder.setNegativeButton("Delete File", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						f.getFile().delete();

						mainContent.removeView(f.getFilePanel());

						// The folder view is also removed when this file was its only panel.
						if(((FolderUI)f.getFolderPanel().getTag()).getPannels().size() == 1)
							mainContent.removeView(f.getFolderPanel());

						// A single remaining child means no downloads are left, so the empty
						// message is shown.
						if(mainContent.getChildCount() == 1)
							displayNoDownloadsFoldersMessage();
					}
				});

				builder.show().setCanceledOnTouchOutside(true);
			}catch(Exception e){
			}
		}else if(v.getTag() instanceof DeleteFolder){
			try{
				final FolderUI folder = (FolderUI)((DeleteFolder)v.getTag()).folderPanel.getTag();

				final RelativeLayout folderPanel = ((DeleteFolder)v.getTag()).folderPanel;

				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

				builder.setView(getCustomTextView("Are you sure you wish to delete '" + folder.getFolderName() + "' and all of its contents?"));

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Each panel's tag must be a FileUI. The file is deleted from storage
						// before its row is removed.
						for(RelativeLayout r : folder.getPannels()){
							((FileUI)r.getTag()).getFile().delete();
							mainContent.removeView(r);
						}

						mainContent.removeView(folderPanel);
						if(mainContent.getChildCount() == 1){
							displayNoDownloadsFoldersMessage();
						}

					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show().setCanceledOnTouchOutside(true);


			}catch(Exception e){
			}

		}else if(v.getTag() instanceof QuickMenu){
			setMenuButtonSelected(v, null, null);
			analytics.postAnalyticTag(globalManager.getUniversity(), "Emergency Contacts Opened", true);
			
			((ImageView)v.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_emergency_w);
			
			((QuickMenu)v.getTag()).open(v);
			
		}else if(v.getTag() instanceof ContactNumber){
			// Permissions are checked before the call dialog is shown.
			checkPermissions(true);
			
			callDialoge(((ContactNumber) v.getTag()));
		}else if(v.getTag() instanceof AppConstants.MENU_FEATURE){
			globalManager.setPersistantSelection(new PersistantSelection((AppConstants.MENU_FEATURE)v.getTag()));
			
			deselectAllTabs();
			
			// The menu entry whose tag is the same enum constant is found by reference. Its label
			// is used for analytics and the title.
			for(int i = 0; i < leftMenu.getChildCount(); i++){
				if(leftMenu.getChildAt(i).getTag() == v.getTag()){

					String courseName = ((TextView)leftMenu.getChildAt(i).findViewById(R.id.courseName)).getText().toString();
					
					analytics.postAnalyticTag(globalManager.getUniversity(), courseName, true);

					setMenuButtonSelected(leftMenu.getChildAt(i), courseName, null);
					setMenuFeature(leftMenu.getChildAt(i));
					break;
				}
			}
			
			slidingMenu.showContent(true);
			
			resetMainContentConditions();
			
			// Only these features schedule a loader. Any other value only updates the selection
			// and the tabs.
			switch((AppConstants.MENU_FEATURE)v.getTag()){
			case FEATURE_UCT_JAMMIE:
				schedular.add(new LoadJammie());
				break;
			case FEATURE_UCT_TRADE:
				schedular.add(new LoadUCTTrade("*", "*", "*", "0", "createEpoch", "desc", 0, true, false));
				break;
			case FEATURE_UCT_RADIO:
				schedular.add(new LoadUCTRadio());
				break;
			case FEATURE_DOWNLOADS:
				schedular.add(new LoadDownloads());
				break;
			case FEATURE_UCT_CALENDAR:
				schedular.add(new LoadUCTCalendar());
				break;
			case FEATURE_UCT_MAPS:
				schedular.add(new LoadUCTMaps());
				break;
			case FEATURE_UCT_VARSITY_NEWS:
				schedular.add(new LoadVarsityNews());
				break;
			default:
				break;
			}
			
		}else if(v.getTag() instanceof GeneralFeedSortable){
			
			expandFeedItem((GeneralFeedSortable) v.getTag());
			
		}else if(v.getTag() instanceof GeneralFeedItemParent){
			shrinkFeedItem(((GeneralFeedItemParent)v.getTag()).getViewToRemove());
			
		}else if(v.getTag() instanceof GenericAttachment){
			
			GenericAttachment file = (GenericAttachment)v.getTag();
			Site selectedSite = getSelectedSite();
			
			String selectedTab = null;
			
			if(file.getFolderName() != null)
				selectedTab = file.getFolderName();
			else
				if(selectedSite != null)
					selectedTab = selectedSite.getTitle();
			
			downloadFile(file, selectedTab);			
			
		}else if(v.getTag() instanceof LinkTag){
			
			if(((LinkTag)v.getTag()).getUrl() == null)
				return;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(((LinkTag)v.getTag()).getUrl()));
			startActivity(i);
			
		}else if(v.getTag() instanceof AddPopper){
			
			Advert advert = ((AddPopper)v.getTag()).advert;
			
			if(advert.getClickURL() == null)
				return;
			
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "Advert Opened " + Utils.getFileNameFromURL(advert.getUrlOfAd()), true);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(advert.getClickURL()));
			startActivity(i);
			
		}else if(v.getTag() instanceof AppConstants.OPERATIONS){
			AppConstants.OPERATIONS operation = (AppConstants.OPERATIONS)v.getTag();
			
			switch(operation){
				case logout:
					promptLogout();
					break;
				case logoutTitleBarTap:
					// A title bar tap only reloads after an error. Otherwise it does nothing.
					if(errorOccured)
						resumeFromState();
					break;
				case refresh:
					resumeFromState();
					break;
				case toggleRadioStream:
					// The stream starts when no player exists and stops otherwise. The banner text
					// is then refreshed to match.
					radioStream((mediaPlayer == null ? true : false));
					
					if(radioBanner != null)
						((TextView)radioBanner.findViewById(R.id.BannerText)).setText(getRadioStreamButtonText());
					break;
				case stopRadioStream:
					((LinearLayout)v.getParent()).removeView(v);
					
					radioStream(false);
					break;
				case rightMenuButtonAction:
					//popin or popout
					
					if(!slidingMenu.isSecondaryMenuShowing())
						slidingMenu.showSecondaryMenu(true);
					else
						slidingMenu.showContent(true);
					break;
				case leftMenuButtonAction:
					//popin or popout
					slidingMenu.toggle(true);
					break;
				case openHome:
					
					schedular.add(new LoadHome());
					slidingMenu.toggle(true);
					
					break;
				default:
					break;
			}
			
		}else if(v.getId() == R.id.NextArticleButton){
			
			VarsityNewsContainer varsityNewsContainer = (VarsityNewsContainer)v.getTag();
			int nextIndex = varsityNewsContainer.next();
			
			loadArticleIndex(nextIndex, varsityNewsContainer.hasPrevious(), varsityNewsContainer.hasNext());
			
			
		}else if(v.getId() == R.id.PreviousArticleButton){
			
			VarsityNewsContainer varsityNewsContainer = (VarsityNewsContainer)v.getTag();
			int prevIndex = varsityNewsContainer.prev();
			
			loadArticleIndex(prevIndex, varsityNewsContainer.hasPrevious(), varsityNewsContainer.hasNext());
			
		}else if(v.getId() == R.id.WeatherMainBanner){
			final LinearLayout weatherExtra = (LinearLayout)v.getTag();

			// The weather detail view's presence in mainContent is the open state. When open, it
			// is inserted right after the child that contains the banner.
			if(mainContent.findViewById(R.id.WeatherExtra) == null){

				for(int i = 0; i < mainContent.getChildCount(); i++){
					if(mainContent.getChildAt(i).findViewById(R.id.WeatherMainBanner) != null){
						
						if(analytics != null)
							analytics.postAnalyticTag(globalManager.getUniversity(), "Weather Opened", true);
						
						mainContent.addView(weatherExtra, i + 1);
						
						((TextView)v.findViewById(R.id.WeatherSubtitle)).setText("Last Update: " + (AppUtils.getDurationFormated(System.currentTimeMillis() - (globalManager.getServerNextResponse().getWeather().getCaptureTime() * 1000L))) + " Ago");
						
						break;
					}
				}
			}else{
				mainContent.removeView(weatherExtra);
			
				((TextView)v.findViewById(R.id.WeatherSubtitle)).setText("Tap for Campus Weather");
			}	
		}else if(v.getId() == R.id.RightMenuButtonExtra){
			//aboutapp
			popUpMessage("App Designed By Jordan Ellis\n\nBy the way, you're awesome!", "Thanks, I Know");
			
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "About App Opened", true);
		}

	}

	/**
	 * Tag wrapper so the search button's click reuses a prepared trade loader, with only the
	 * search term replaced.
	 */
	private class LoadTradeSearch{
		LoadUCTTrade e;

		public LoadUCTTrade getE() {
			return e;
		}

		public LoadTradeSearch(LoadUCTTrade e){
			this.e = e;
		}
	}

	private class LoadTradeCreate{
		SaleItem saleItem;

		public SaleItem getSaleItem() {
			return saleItem;
		}

		public LoadTradeCreate(SaleItem saleItem){
			this.saleItem = saleItem;
		}
	}

	private class TradeSearchCategories{
		ArrayList<String> categories;

		public ArrayList<String> getCategories() {
			return categories;
		}

		public TradeSearchCategories(ArrayList<String> categories){
			this.categories = categories;
		}
	}

	private class ChatRoomPage{
		ChatRoom chatroom;
		String chatRoomID;
		int page;

		public ChatRoom getChatroom() {
			return chatroom;
		}

		public String getChatRoomID() {
			return chatRoomID;
		}

		public int getPage() {
			return page;
		}

		public ChatRoomPage(ChatRoom chatroom, String chatRoomID, int page){
			this.chatroom = chatroom;
			this.chatRoomID = chatRoomID;
			this.page = page;
		}
	}

	private class ChatContainer{
		ChatRoom chatroom;
		String chatroomID;
		public ChatRoom getChatroom() {
			return chatroom;
		}
		public String getChatroomID() {
			return chatroomID;
		}
		public ChatContainer(ChatRoom chatroom, String chatroomID){
			this.chatroom = chatroom;
			this.chatroomID = chatroomID;
		}
	}
	private class ChatChannelSelection{
		HashMap<String, String> chatRoomDetails;

		public HashMap<String, String> getChatRoomDetails() {
			return chatRoomDetails;
		}

		public ChatChannelSelection(HashMap<String, String> chatRoomDetails){
			this.chatRoomDetails = chatRoomDetails;
		}
		
		
	}
	
	/**
	 * doInBackground does no work. The task only moves the home screen build onto the UI thread
	 * through the scheduler.
	 */
	private class LoadHome extends AsyncTask<Void, Void, GenericResult>{

		@Override
		protected GenericResult doInBackground(Void... params) {
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(GenericResult result){
			// The schedular lock is held while checking. If a newer task is queued or this one was
			// cancelled, the home screen is not drawn over it.
			synchronized(schedular){
				if(schedular.hasNext() || isCancelled())
					return;
			}
			
			
			resetMainContentConditions();
			setTitle("Hello " + globalManager.getUserProfile().getFirstName(), false);
			
			applyWeatherBanner();
			applyBanner();
			applyAdvert();
			applyGreetingPopup();
			
			setThumbButton(true);
			
			deselectAllTabs();
			globalManager.setPersistantSelection(new PersistantSelection(AppConstants.MENU_FEATURE.NONE));
			
			setLoadingStatus(false, false);
		}
	}
	
	private class IncSaleId extends AsyncTask<SaleItem, Void, Void>{

		@Override
		protected Void doInBackground(SaleItem... params) {
			// Only the first item is counted. Callers pass exactly one.
			globalManager.incSaleItem(params[0]);
			return null;
		}
		
		
	}
	

}
