package com.next.vula;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.next.vula.templates.SaleItem;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import org.jsoup.Jsoup;

public class Main extends Activity implements View.OnClickListener{

    private GlobalManager globalManager;
    private Schedular schedular;
    private LinearLayout mainContent;
    private TextView loadingBanner;
    private TextView loadingBannerError;
    private static Thread radioThread;
    private RelativeLayout radioBanner;

    private int saleItemLayout;
    private int saleTopLayout;

    private class TradeSearchCategories {
        ArrayList<String> categories;
        public ArrayList<String> getCategories() {
            return categories;
        }

        public TradeSearchCategories(ArrayList<String> categories){
            this.categories = categories;
        }
    }

    private class LoadTradeCreate {
        SaleItem saleItem;
        public SaleItem getSaleItem() {
            return saleItem;
        }

        public LoadTradeCreate(SaleItem saleItem){
            this.saleItem = saleItem;
        }
    }

    private class LoadTradeSearch {
        LoadUCTTrade e;

        public LoadUCTTrade getE() {
            return e;
        }

        public LoadTradeSearch(LoadUCTTrade e){
            this.e = e;
        }
    }

    private class IncSaleId extends AsyncTask<SaleItem, Void, Void>{

        @Override
        protected Void doInBackground(SaleItem... params) {
            globalManager.incSaleItem(params[0]);
            return null;
        }
    }

    private class LoadUCTTrade extends AsyncTask<Void, Void, GenericResult>{
        /**
         * Each search passes "from" as the offset and asks for 45 items, so a result of exactly 45
         * means another page may exist and a "Tap for More" bar is added.
         */
        String category;
        String searchTerm;
        String ownerLoc;
        String saleStatus;
        String order;
        String asc;
        Integer from;
        Boolean adTopBar;

        public Boolean getAdTopBar() {
            return adTopBar;
        }

        public void setAdTopBar(Boolean adTopBar) {
            this.adTopBar = adTopBar;
        }

        public String getCategory() {

            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public String getOwnerLoc() {
            return ownerLoc;
        }

        public void setOwnerLoc(String ownerLoc) {
            this.ownerLoc = ownerLoc;
        }

        public String getSaleStatus() {
            return saleStatus;
        }

        public void setSaleStatus(String saleStatus) {
            this.saleStatus = saleStatus;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public String getAsc() {
            return asc;
        }

        public void setAsc(String asc) {
            this.asc = asc;
        }

        public Integer getFrom() {
            return from;
        }

        public void setFrom(Integer from) {
            this.from = from;
        }

        Boolean clearOnLoad;

        public Boolean getClearOnLoad() {
            return clearOnLoad;
        }

        public void setClearOnLoad(Boolean clearOnLoad) {
            this.clearOnLoad = clearOnLoad;
        }

        /**
         * The two flags are fixed per task: the first search builds the top bar, while follow-up
         * searches pass false so the bar is not added twice.
         */
        public LoadUCTTrade(String category, String searchTerm, String ownerLoc, String saleStatus, String order, String asc, Integer from, boolean showAdTopBar, boolean clearAdsOnLoad){

            this.searchTerm = searchTerm;
            this.category = category;
            this.ownerLoc = ownerLoc;
            this.saleStatus = saleStatus;
            this.order = order;
            this.asc = asc;
            this.from = from;
            this.adTopBar = showAdTopBar;
            this.clearOnLoad = clearAdsOnLoad;

        }

        private void addMorePanel(String text, int from){
            RelativeLayout addMoreBar = createBanner(text, R.color.white,R.color.dark_general_radio_stream);
            // The bar keeps a copy of this search with the next offset and both flags false, so a
            // tap later adds the next page below the current items instead of rebuilding the top
            // bar or clearing results.
            addMoreBar.setTag(new LoadUCTTrade(category, searchTerm, ownerLoc, saleStatus, order, asc, from, false, false));
            addMoreBar.setOnClickListener(Main.this);
            mainContent.addView(addMoreBar);
        }

        @Override
        protected void onPreExecute() {
            if(mainContent.findViewById(R.id.SaleTopPanel) != null && mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner) != null)
                mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner).setVisibility(View.VISIBLE);
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            // "All" and "Category" are dropdown labels, not real categories, so they turn into the
            // "*" wildcard. These fields are rewritten in place, so onPostExecute and any task
            // copied from this one see "*" rather than the label.
            category = category.equals("All") || category.equals("Category") ? "*" : category;
            // An empty search term also becomes "*". Later checks compare against "*" to decide
            // whether the cancel-search button shows and which empty message to use.
            searchTerm = searchTerm.length() == 0 ? "*" : searchTerm;
            return new GenericResult<>(globalManager.getTradeStoreItems(category, searchTerm, ownerLoc, saleStatus, order, asc, from, 45));
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            // A task whose result arrives after the user has moved to another screen must not draw
            // anything. Any job waiting in the schedular, or a cancelled task, means the result is
            // dropped.
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled())
                    return;
            }
            try {
                // This call is missing on some older platform levels, and the error is ignored so
                // that loading still continues there.
                try {
                    mainContent.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                } catch (NoSuchMethodError ex) {}

                if(mainContent.findViewById(R.id.SaleTopPanel) != null && mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner) != null)
                    mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner).setVisibility(View.GONE);

                if(adTopBar){
                    LinearLayout saleTop = (LinearLayout) LayoutInflater.from(Main.this).inflate(saleTopLayout, null , false);

                    saleTop.findViewById(R.id.SaleCreateButton).setOnClickListener(Main.this);

                    saleTop.findViewById(R.id.SaleSortDropdown).setOnClickListener(Main.this);
                    // The button row is taken out of the layout and kept only as the dropdown's
                    // tag, so it stays hidden until the dropdown shows it. Later code reaches the
                    // sort and category buttons through this tag. It fails if no top bar has been
                    // added by an earlier task.
                    saleTop.findViewById(R.id.SaleSortDropdown).setTag(saleTop.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
                    ((LinearLayout)saleTop.findViewById(R.id.SaleMinor)).removeView(saleTop.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
                    saleTop.setLayoutTransition(new LayoutTransition());
                    ((LinearLayout)saleTop.findViewById(R.id.SaleMinor)).setLayoutTransition(new LayoutTransition());

                    mainContent.addView(saleTop);
                }

                if(clearOnLoad){
                    clearAds();
                }

                mainContent.findViewById(R.id.SaleSearchButton).setOnClickListener(Main.this);
                LoadUCTTrade loadUCTTrade;
                // The search button gets a fresh task with offset 0 and clearOnLoad true, so a new
                // search starts from the first page and replaces the list.
                mainContent.findViewById(R.id.SaleSearchButton).setTag(new LoadTradeSearch(loadUCTTrade = new LoadUCTTrade(category, searchTerm, ownerLoc, saleStatus, order, asc, 0, false, true)));

                mainContent.findViewById(R.id.SaleMyAdsButton).setOnClickListener(Main.this);

                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton).setOnClickListener(Main.this);
                // If the result or its category list is missing, the category button still gets an
                // empty list, so a tap on it has something to show.
                try {
                    ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setTag(new TradeSearchCategories(result.getTradeStoreItems().categories));
                } catch (Exception ex){
                    ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setTag(new TradeSearchCategories(new ArrayList<String>()));
                }
                ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setOnClickListener(Main.this);

                mainContent.findViewById(R.id.SaleCancelSearch).setVisibility(searchTerm.equals("*") ? View.GONE : View.VISIBLE);
                mainContent.findViewById(R.id.SaleCancelSearch).setOnClickListener(Main.this);

                // The buttons are turned back on before the result is checked, so the user can
                // search again even when the load failed.
                mainContent.findViewById(R.id.SaleCancelSearch).setEnabled(true);
                mainContent.findViewById(R.id.SaleSearchButton).setEnabled(true);
                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton).setEnabled(true);
                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setEnabled(true);
                mainContent.findViewById(R.id.SaleMyAdsButton).setEnabled(true);

                // A null item or category list means the load failed. On a later page only a retry
                // bar is added and the items already shown stay. On the first page the whole area
                // shows an error.
                if (result.getTradeStoreItems() == null || result.getTradeStoreItems().getItems() == null || result.getTradeStoreItems().getCategories() == null){
                    if(from != 0){
                        addMorePanel("Failed to load. Tap to Retry.", from);
                    } else {
                        setLoadingStatus(false, true);

                        showEmptyMessage("Oh no!", "failed to load");
                    }

                    return;
                } else {
                    hideKeyboard();
                }

                for (SaleItem si: result.getTradeStoreItems().getItems()) {
                    // The create time comes in seconds. Multiplying by 1000L gives milliseconds in
                    // a long, which avoids int overflow. For example, 1500000000 becomes
                    // 1500000000000 ms.
                    SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
                    RelativeLayout saleItem = (RelativeLayout) LayoutInflater.from(Main.this).inflate(saleItemLayout, null , false);
                    ((TextView)saleItem.findViewById(R.id.itemHeading)).setText(si.getTitle());
                    ((TextView)saleItem.findViewById(R.id.itemDescription)).setText(Jsoup.parse(si.getDescription()).text());
                    ((TextView)saleItem.findViewById(R.id.itemPrice)).setText("R" + si.getPrice());
                    ((TextView)saleItem.findViewById(R.id.itemDate)).setText(sf.format(si.getCreateEpoch() * 1000L));
                    // A sale status of 1 shows the status badge on that item.
                    saleItem.findViewById(R.id.itemStatus).setVisibility(si.getSaleStatus() == 1 ? View.VISIBLE : View.GONE);
                    saleItem.setOnClickListener(Main.this);
                    saleItem.setTag(si);
                    mainContent.addView(saleItem);
                }

                if (result.getTradeStoreItems().getItems().size() == 45 )
                {
                    addMorePanel("Tap for More", from + 45);
                }

                // The empty message depends on the filters. With every filter at "*" and status
                // "0" it is the open store with no adverts. A status of "*" is the user's own
                // adverts view. Anything else is a search that found no match.
                if(from == 0 && result.getTradeStoreItems().getItems().size() == 0){
                    if (category.equals("*") && searchTerm.equals("*") && ownerLoc.equals("*") && saleStatus.equals("0")){
                        showEmptyMessage("Empty Trade Store", "Be the first to post an advert!");
                    } else if (saleStatus.equals("*")){
                        showEmptyMessage("You Have No Adverts", "Go ahead, create one.");
                    } else {
                        showEmptyMessage("No Results", "Looks like this item isn't sold");
                    }
                }

                // The loading state is reset only while the banner is still attached. After that,
                // both banners are removed.
                if(mainContent.indexOfChild(loadingBanner) != -1) {
                    setLoadingStatus(false, false);
                }

                mainContent.removeView(loadingBanner);
                mainContent.removeView(loadingBannerError);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * This holds the file panels of one folder and whether the folder is open. It is stored as the
     * folder panel's tag, so the click handler can show or hide those panels.
     */
    private class FolderUI {
        ArrayList<RelativeLayout> pannels = new ArrayList<>();
        String folderName;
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

        public void setOpen(boolean open) {
            isOpen = open;
        }

        public FolderUI(String folderName){

            this.folderName = folderName;

        }

        public void insertFileUI(RelativeLayout layout){
            pannels.add(layout);
        }
    }

    private class LoadUCTRadio extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(GenericResult genericResult) {
            synchronized (schedular) {
                // The radio screen is drawn only if no other screen has been asked for since this
                // task started.
                if(schedular.hasNext() || isCancelled())
                    return;
            }

            resetMainContentConditions();

            mainContent.removeAllViews();

            radioBanner = createBanner(getRadioStreamButtonText(), R.color.white, R.color.dark_general_radio_stream);
            radioBanner.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            radioBanner.setOnClickListener(Main.this);
            mainContent.addView(radioBanner);

            ImageView radioLogo = new ImageView(Main.this);
            radioLogo.setPadding(0, pixelConvert(60), 0, 0);
            radioLogo.setImageResource(R.drawable.uctradio);
            radioLogo.setScaleType(ImageView.ScaleType.CENTER);
            radioLogo.setAdjustViewBounds(false);
            radioLogo.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            radioLogo.setOnClickListener(Main.this);
            mainContent.addView(radioLogo);

            final RelativeLayout streamProgress = createBanner("Ready When You Are", R.color.black, R.color.white);
            streamProgress.findViewById(R.id.generalBannerDevider).setVisibility(View.GONE);
            streamProgress.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            streamProgress.setOnClickListener(Main.this);
            mainContent.addView(streamProgress);

            // The byte count at this moment is the baseline, so the label shows only bytes
            // received since the radio screen opened, across all apps. For example, 2000000 bytes
            // now minus 500000 at the start shows 1500000 bytes in the units from dataUnits.
            final Long orgData = TrafficStats.getTotalRxBytes();
            new Thread(){
                @Override
                public void run(){
                    try {
                        // This loop updates the label about once a second. It stops when the
                        // thread is interrupted or when radioBanner is set to null. The label
                        // changes only while radioThread is set.
                        while(!isInterrupted() && radioBanner != null){
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String[] dd = AppUtils.dataUnits(TrafficStats.getTotalRxBytes() - orgData);
                                    String unitString = "Buffering: " + dd[0] + " " + dd[1];
                                    if (radioThread != null) {
                                        ((TextView) streamProgress.findViewById(R.id.BannerText)).setText(unitString);
                                    }
                                }
                            });
                        }

                        Log.d("Vula", "Closing radio stream progress");
                    } catch (InterruptedException ex) {}
                }
            }.start();

            setLoadingStatus(false, false);
        }
    }

    private class LoadDownloads extends AsyncTask<Void, Void, GenericResult> {

        @Override
        protected GenericResult doInBackground(Void... params) {
            try {
                // This short pause runs before any disk work starts.
                Thread.sleep(300);
            } catch (Exception e) {
            }

            // The download folder is relative to the process working directory. It is built from
            // the cleaned university short name and user name, and is created if it does not
            // exist.
            File downloadDir = AppUtils.ensureDirExists(new File("Vula" + File.separator + AppUtils.cleanForFileName(globalManager.getUniversity().getUniversityNameShort()) + File.separator +
                    AppUtils.cleanForFileName(globalManager.getUserCreds().getUserName())).getAbsolutePath());
            File[] files = downloadDir.listFiles();

            ArrayList<RelativeLayout> pannels = new ArrayList<>();

            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    // Placeholder folder panels are built off the UI thread, one for each
                    // directory entry. onPostExecute picks them by the same index, so both
                    // listings must have the same length and order.
                    RelativeLayout folderInflated = createFolderPanel("", null);
                    pannels.add(folderInflated);
                }
            }

            return new GenericResult<>(pannels);
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled())
                    return;
            }

            boolean hasResults = false;
            int fileIndex = 0;
            ArrayList<RelativeLayout> pannels = result.getPanes();
            File downloadDir = AppUtils.ensureDirExists(new File("Vula" + File.separator + AppUtils.cleanForFileName(globalManager.getUniversity().getUniversityNameShort()) + File.separator +
                    AppUtils.cleanForFileName(globalManager.getUserCreds().getUserName())).getAbsolutePath());

            addSeperatorToContent();

            File[] files = downloadDir.listFiles();
            if (files != null && files.length != 0) {

                // Folders are sorted by upper-cased name so that case does not change the order.
                // The panel at index i is paired with whatever entry sorts into slot i.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return String.valueOf(f1.getName().toUpperCase()).compareTo(f2.getName().toUpperCase());
                    }
                });

                for (int i = 0; i < files.length; i++) {

                    File folder = files[i];

                    // Plain files and empty folders return null or an empty listing and are
                    // skipped. A page with no folder that holds files shows the no-downloads
                    // message instead.
                    File[] contents = folder.listFiles();
                    if (contents != null && contents.length != 0) {
                        hasResults = true;

                        FolderUI ui = new FolderUI(folder.getName());

                        RelativeLayout folderInflated = pannels.get(i);
                        ((TextView)folderInflated.findViewById(R.id.FolderName)).setText(folder.getName());
                        folderInflated.setTag(ui);
                        mainContent.addView(folderInflated);

                        // Each part of the panel fades in with its own random delay of up to 300
                        // ms, so the panels do not all appear at once.
                        fadeAnimation(folderInflated.findViewById(R.id.FolderName), 0f, 1f, 300, new Random().nextInt(300), true, true, null);
                        fadeAnimation(folderInflated.findViewById(R.id.FolderContainerIcon), 0f, 1f, 300, new Random().nextInt(300), true, true, null);
                        fadeAnimation(folderInflated.findViewById(R.id.TrashFolder), 0f, 1f, 300, new Random().nextInt(300), true, true, null);

                        Arrays.sort(contents, new Comparator<File>() {
                            @Override
                            public int compare(File f1, File f2) {
                                return String.valueOf(f1.getName().toUpperCase()).compareTo(f2.getName().toUpperCase());
                            }
                        });

                        for (File file : contents) {

                            String[] dd = AppUtils.dataUnits(file.length());
                            String unitString = dd[0] + " " + dd[1];

                            // fileIndex runs across all folders, so the alternate-row flag keeps
                            // alternating from one folder to the next rather than starting again
                            // in each folder.
                            RelativeLayout fileInflated = createFilePanel(folderInflated, file.getName(), unitString, fileIndex % 2 == 1, file, false);

                            ui.insertFileUI(fileInflated);

                            fileIndex++;
                        }
                    }
                }
            }
            if (!hasResults) {
                displayNoDownloadsFoldersMessage();
            }

            setLoadingStatus(false, false);
        }
    }

}
