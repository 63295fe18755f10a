/*
 * Drives the advert form (TradeCreate) opened from the store, using helpers inherited from
 * TradeDriver. Each test types into fields by id and presses the draft, publish or delete button.
 * It then checks the list in Main and the record that onServer returns. The tests cover contact
 * details filled in from the account, picture upload with shrinking and removal, the order of
 * validation messages, editing and removing one's own adverts, and a refused sync followed by a
 * retry.
 */
package com.next.vula;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.next.vula.templates.SaleItem;
import com.rennevio.vulapackage.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeCreateTest extends TradeDriver {

    /**
     * Casting to TextView lets the same helper fill EditText fields and set button texts.
     */
    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * The store must finish loading before the sell button is pressed; the form that opens is
     * returned.
     */
    private static TradeCreate sell(Main main) {
        loaded(main);
        main.findViewById(R.id.SaleCreateButton).performClick();
        return form(main);
    }

    /**
     * Opens the category chooser and picks the entry with that name.
     */
    private static void category(TradeCreate form, String name) {
        form.findViewById(R.id.createCategory).performClick();
        choose(name);
    }

    @Test
    public void newAdvertIsPrefilledPublishedAndListedInMyAds() throws Exception {
        Main main = store("stu001", "pass1");
        TradeCreate form = sell(main);
        // A new form takes the owner's name and email from the signed-in account.
        assertEquals("Thandi Nkosi", text(form, R.id.createOwnerName));
        assertEquals("thandi.nkosi@example.com", text(form, R.id.createEmailAddress));
        // For a new advert the delete button reads Discard; an existing advert shows Remove Advert
        // instead.
        assertEquals("Discard", text(form, R.id.CreateDelete));
        type(form, R.id.createPhoneNumber, "0831112222");
        type(form, R.id.createTitle, "Desk chair");
        type(form, R.id.createAdvertPrice, "400");
        // The description holds HTML. The list later shows only its text, "Office chair & photos",
        // and keeps the link for the expanded view.
        type(form, R.id.createDescription, "Office chair & <a href='http://localhost/index.html'>photos</a>");
        form.findViewById(R.id.createCategory).performClick();
        // The chooser lists the categories in alphabetical order.
        assertEquals(List.of("Course Notes", "Electronics", "Equipment", "Miscellaneous", "Services", "Stationery", "Text Books", "Tutoring"), choices());
        choose("Miscellaneous");
        assertEquals("Miscellaneous", text(form, R.id.createCategory));
        form.findViewById(R.id.CreatePublishButton).performClick();
        closed(main, form);
        // Publishing closes the form and leaves Main on My Ads, where the new advert is listed
        // first.
        assertEquals("My Ads", AppDriver.title(main));
        assertEquals(List.of("Desk chair", "Maths tutoring", "CSC1015F textbook"), titles(main));
        assertTrue(AppDriver.texts(advert(main, "Desk chair")).contains("Office chair & photos"));
        advert(main, "Desk chair").performClick();
        View open = advert(main, "Desk chair");
        assertTrue(AppDriver.texts(open).containsAll(List.of("Price: R400 | Ad Views: 0", "Edit", "Office chair & photos")));
        assertEquals("http://localhost/index.html", link(open, R.id.GeneralExpandContent));
        SaleItem saved = onServer("UCT-STU001", "0", "Desk chair");
        assertEquals(400, (int) saved.getPrice());
        assertEquals("Miscellaneous", saved.getCategory());
    }

    @Test
    public void pictureIsShrunkUploadedShownAndRemoved() throws Exception {
        Main main = store("stu001", "pass1");
        TradeCreate form = sell(main);
        File png = new File(form.getCacheDir(), "picked.png");
        // A 1200 by 900 image goes in, and it must arrive as 600 by 450: halved, with its 4:3
        // shape kept.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", png);
        // Round 0 uploads and then removes the picture; round 1 uploads again and keeps it, so the
        // draft is saved with a picture.
        for (int round = 0; round < 2; round++) {
            form.findViewById(R.id.createImageUpload).performClick();
            Intent pick = shadowOf(form).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals("image/*", pick.getType());
            // Hands the picked file back as the result of the pick intent, which starts the
            // upload.
            shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            AppDriver.waitFor("the upload", () -> text(form, R.id.createImageUpload).equals("Change Image"));
            WebView preview = form.findViewById(R.id.createImageWebview);
            assertEquals(View.VISIBLE, preview.getVisibility());
            assertEquals(View.VISIBLE, form.findViewById(R.id.CreateRemoveImage).getVisibility());
            // The regular expression takes the src attribute out of the HTML loaded into the
            // preview.
            String url = shadowOf(preview).getLastLoadData().data.replaceAll(".*src='([^']*)'.*", "$1");
            assertTrue(url, url.startsWith("https://server.example/api/v2/s3/sakaistore.1/trade/"));
            // The URL's tail from "trade/" onward names the uploaded file under backend/uploads in
            // the data directory.
            BufferedImage uploaded = ImageIO.read(new File(data, "backend/uploads/" + url.substring(url.indexOf("trade/"))));
            assertEquals(600, uploaded.getWidth());
            assertEquals(450, uploaded.getHeight());
            if (round == 0) {
                form.findViewById(R.id.CreateRemoveImage).performClick();
                assertEquals(View.GONE, preview.getVisibility());
                assertEquals(View.GONE, form.findViewById(R.id.CreateRemoveImage).getVisibility());
                assertEquals("Upload", text(form, R.id.createImageUpload));
            }
        }
        type(form, R.id.createTitle, "Bicycle lights");
        category(form, "Equipment");
        form.findViewById(R.id.CreateDraft).performClick();
        closed(main, form);
        assertEquals("Bicycle lights", titles(main).get(0));
        SaleItem saved = onServer("UCT-STU001", "1", "Bicycle lights");
        assertTrue(saved.getPictureURL().startsWith("https://server.example/api/v2/s3/sakaistore.1/trade/"));
        // No price was typed, so the saved draft has a price of 0.
        assertEquals(0, (int) saved.getPrice());
    }

    @Test
    public void saveDraftAndPublishRefuseAnIncompleteForm() throws Exception {
        Main main = store("stu001", "pass1");
        TradeCreate form = sell(main);
        View draft = form.findViewById(R.id.CreateDraft), publish = form.findViewById(R.id.CreatePublishButton);
        // Each row holds the button, a field id, the text to type and the message expected. Values
        // carry over from row to row, so each row clears one problem and exposes the next. For
        // example, the fourth row empties the email while the name is still empty, so the name
        // message still wins.
        Object[][] steps = {
                {draft, R.id.createTitle, "", "Please provide a title before saving."},
                {draft, R.id.createTitle, "Desk chair", "Please select a category before saving."},
                {publish, R.id.createOwnerName, "", "Please provide a name"},
                {publish, R.id.createEmailAddress, "", "Please provide a name"},
                {publish, R.id.createOwnerName, "Thandi", "Please provide an email address or contact number"},
                {publish, R.id.createPhoneNumber, "0831112222", "Please provide a price"},
                {publish, R.id.createAdvertPrice, "12a", "Please provide a price"},
                {publish, R.id.createAdvertPrice, "400", "Please provide a description"},
                {publish, R.id.createDescription, "Office chair", "Please provide a category"},
                {publish, R.id.createEmailAddress, "not-an-address", "Please provide a valid email address"},
                {publish, R.id.createEmailAddress, "", "Please provide a valid contact number"},
                {publish, R.id.createTitle, "", "Please provide an advert title"}};
        for (Object[] step : steps) {
            type(form, (Integer) step[1], (String) step[2]);
            // A category is picked before this row, because the row before it stopped at the
            // missing category.
            if (step[3].equals("Please provide a valid email address")) category(form, "Services");
            // With the email emptied, a phone number that is not a number must raise the contact
            // number message.
            if (step[3].equals("Please provide a valid contact number")) type(form, R.id.createPhoneNumber, "083 one");
            ((View) step[0]).performClick();
            assertEquals(step[3], text(form, R.id.CreateCorrectionText));
            assertEquals(View.VISIBLE, form.findViewById(R.id.CreateCorrectionText).getVisibility());
        }
        assertFalse(form.isFinishing());
        // No failed attempt may have saved the advert under any state.
        assertNull(onServer("UCT-STU001", "*", "Desk chair"));
        // Discard closes the form even with errors showing.
        form.findViewById(R.id.CreateDelete).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void ownAdvertEditsIntoTheFormAndDeleteAsksWhetherItSold() throws Exception {
        Main main = store("stu001", "pass1");
        loaded(main);
        main.findViewById(R.id.SaleMyAdsButton).performClick();
        loaded(main);
        advert(main, "CSC1015F textbook").performClick();
        // The Draft button of an own advert, once expanded, reopens that advert in the form.
        advert(main, "CSC1015F textbook").findViewById(R.id.DraftButton).performClick();
        TradeCreate edit = form(main);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.CreateRemoveImage).getVisibility());
        edit.findViewById(R.id.CreateRemoveImage).performClick();
        edit.findViewById(R.id.CreatePublishButton).performClick();
        closed(main, edit);
        // Removing the picture and publishing clears the saved picture URL.
        assertNull(onServer("UCT-STU001", "0", "CSC1015F textbook").getPictureURL());
        advert(main, "CSC1015F textbook").performClick();
        // With no picture, the expanded advert hides its picture web view.
        assertEquals(View.GONE, advert(main, "CSC1015F textbook").findViewById(R.id.GeneralExpandContentWebview).getVisibility());
        advert(main, "CSC1015F textbook").performClick();
        // Columns: title, answer to the sold question, state passed to onServer, expected price in
        // the form, expected saved view count.
        String[][] cases = {{"CSC1015F textbook", "Yes", "8", "350", "8"}, {"Maths tutoring", "No", "9", "120", "0"}};
        for (String[] c : cases) {
            loaded(main);
            advert(main, c[0]).performClick();
            assertEquals(View.VISIBLE, advert(main, c[0]).findViewById(R.id.DraftButton).getVisibility());
            advert(main, c[0]).findViewById(R.id.DraftButton).performClick();
            TradeCreate form = form(main);
            assertEquals(List.of(c[0], c[3], "Remove Advert"), List.of(text(form, R.id.createTitle), text(form, R.id.createAdvertPrice), text(form, R.id.CreateDelete)));
            form.findViewById(R.id.CreateDelete).performClick();
            assertTrue(AppDriver.dialogTexts().contains("Did you manage to sell this item?"));
            AppDriver.button(c[1].equals("Yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            closed(main, form);
            assertFalse(titles(main).contains(c[0]));
            // The removed advert is looked up under the state given in the row, and its view count
            // is checked there.
            assertEquals(c[4], String.valueOf(onServer("UCT-STU001", c[2], c[0]).getViewCount()));
        }
        assertEquals(List.of(), titles(main));
        // Once no adverts remain, the list shows the empty message.
        assertTrue(AppDriver.texts(main.findViewById(R.id.Content)).contains("You Have No Adverts"));
    }

    @Test
    public void aRefusedSyncOffersRetry() throws Exception {
        Main main = store("stu001", "pass1");
        // The notification token is deregistered first, and with that the draft save below is
        // expected to be refused.
        StateManager.session.deregisterGCMToken(main, StateManager.bootStrap(main).getUniversity());
        TradeCreate form = sell(main);
        type(form, R.id.createTitle, "Desk chair");
        category(form, "Miscellaneous");
        form.findViewById(R.id.CreateDraft).performClick();
        AppDriver.waitFor("the refusal", () -> AppDriver.dialogTexts().contains("Failed to Sync"));
        // Nothing is saved while the refusal dialog is open.
        assertNull(onServer("UCT-STU001", "1", "Desk chair"));
        // The positive button retries the sync, after which the form closes and the draft appears
        // first in the list.
        AppDriver.button(DialogInterface.BUTTON_POSITIVE);
        closed(main, form);
        assertEquals(List.of("Desk chair", "Maths tutoring", "CSC1015F textbook"), titles(main));
    }
}
