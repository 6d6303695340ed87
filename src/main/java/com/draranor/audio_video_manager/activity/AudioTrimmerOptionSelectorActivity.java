/*
 * Main menu that sets the user type, starts billing and the ad configuration, and routes each
 * button. onCreate takes the stored subscription flag as User.type and builds CoreManagement,
 * which onResume asks for purchases every time the screen returns. Tool buttons record the chosen
 * tool and pass it to the file picker under "REQUESTED_FOR". The remove-ads button loads the
 * products, lists them on the UI thread and starts a purchase for the one picked.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.draranor.audio_video_manager.FolderListWithSearch.MRFilePickerActivity;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.inAppPurchase.BillingProvider;
import com.draranor.audio_video_manager.inAppPurchase.CoreManagement;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.inAppPurchase.ProductQueryResponse;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

import java.util.List;

/**
 * The main menu. Each tool opens the file picker for that tool; Outputs lists the saved files;
 * Remove ads sells the products that billing offers.
 */
public class AudioTrimmerOptionSelectorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and used later by onResume, showProducts and the product dialog, so it
     * must exist before any of them run.
     */
    private CoreManagement coreManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_trimmer_option_selector);

        // The stored state holds until billing, once set up, reports what the user owns.
        boolean subscribed = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(MetaData.SUBSCRIPTION_KEY, false);
        // User.type is static, so this choice applies across the whole app until billing reports
        // otherwise.
        User.type = subscribed ? User.Type.SUBSCRIBED : User.Type.FREE;
        coreManagement = new CoreManagement(this) {
        };
        KPAdIDRetriever.getInstance().initFirebaseConfig(this);

        findViewById(R.id.audio_cutter_btn).setOnClickListener(this);
        findViewById(R.id.audio_converter_btn).setOnClickListener(this);
        findViewById(R.id.audio_merger_btn).setOnClickListener(this);
        findViewById(R.id.video_to_audio_btn).setOnClickListener(this);
        findViewById(R.id.video_converter_btn).setOnClickListener(this);
        findViewById(R.id.video_cutter_btn).setOnClickListener(this);
        findViewById(R.id.outputs_btn).setOnClickListener(this);
        findViewById(R.id.remove_ads_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are queried on each resume, not only once, so ownership is checked again
        // whenever the user comes back to this screen.
        coreManagement.queryPurchase();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.audio_cutter_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                break;
            case R.id.audio_converter_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
                break;
            case R.id.audio_merger_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.AUDIO_MERGER);
                break;
            case R.id.video_to_audio_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
                break;
            case R.id.video_converter_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
                break;
            case R.id.video_cutter_btn:
                openFilePicker(ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
                break;
            case R.id.outputs_btn:
                startActivity(new Intent(this, OutputsActivity.class));
                break;
            case R.id.remove_ads_btn:
                showProducts();
                break;
        }
    }

    private void openFilePicker(ProcessorsFactory.ProcessorType processorType) {
        // The tool is saved as the most recent one before the picker opens.
        SharedPref.updateRecentProcessorType(this, processorType);
        Intent intent = new Intent(this, MRFilePickerActivity.class);
        // The enum value travels as a Serializable extra, since Java enums are Serializable.
        intent.putExtra("REQUESTED_FOR", processorType);
        startActivity(intent);
    }

    private void showProducts() {
        coreManagement.loadProducts(new BillingProvider.ProductQueryListener() {
            @Override
            public void onQueryFinished(final List<ProductInfo> products, final ProductQueryResponse response) {
                // The offline answer comes on a worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProductDialog(products, response);
                    }
                });
            }
        });
    }

    private void showProductDialog(final List<ProductInfo> products, ProductQueryResponse response) {
        // The answer may arrive after the screen was left; in that case no toast or dialog is
        // shown.
        if (isFinishing()) return;
        if (products.isEmpty()) {
            // Only NO_INTERNET_CONNECTION gets its own message; any other response with an empty
            // list reads as no products found.
            Toast.makeText(this, response == ProductQueryResponse.NO_INTERNET_CONNECTION
                    ? R.string.no_internet_connection : R.string.no_products_found, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[products.size()];
        for (int i = 0; i < products.size(); i++) {
            // Each row reads as title, a dash and the price, for example "Remove ads - 1.99".
            items[i] = products.get(i).getTitle() + " - " + products.get(i).getPrice();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_ads)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes items, and items was built in the order of products, so
                        // the same index selects the matching product.
                        ProductInfo product = products.get(which);
                        coreManagement.initPurchase(product.getProductId(), product.getProductType());
                    }
                })
                .show();
    }
}
