/*
 * Main screen listing the active palette's swatches in a three-column grid between a header and a
 * footer, with promo cards mixed in for users who have not bought the product. Each grid row is
 * encoded once, in the adapter constructor, as a "type:index" string that getItemViewType and
 * onBindViewHolder parse back. Taps on the header button, promo cards and swatches all reach the
 * adapter's single onClick, which opens the palette switcher, a web page or a swatch detail
 * screen. The options menu starts camera colour matching through a permission helper created in
 * onResume.
 */
package com.melbera.me.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.activities.ColormatchActivity;
import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.autumn.R;
import com.melbera.me.palette.ColorPalette;
import com.melbera.me.views.GridItemView;

import java.util.ArrayList;

/**
 * Fragment for displaying the active color palette and offering color matching
 */
public class PaletteFragment extends android.support.v4.app.Fragment {
    private Toolbar toolbar;
    private ImageView toolbarImage;
    /**
     * Set in onViewCreated before setupGrid, because the adapter constructor and the header and
     * footer holders read it.
     */
    private MyPaletteApp app;
    /**
     * Created in onResume() and null before it; permission results reach the helper only once it exists.
     */
    private ColormatchActivity.CameraPermissionHelper colormatchHandler;

    private RecyclerView paletteGrid;

    public PaletteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The palette is read once here, so the grid shows whatever was active when the view was
     * created.
     */
    private RecyclerView setupGrid(View v) {
        ColorPalette palette = app.getActivePalette();
        PaletteAdapter adapter = new PaletteAdapter(palette);

        RecyclerView paletteGrid = v.findViewById(R.id.palette_grid);
        // Three spans per row; the lookup gets the same palette and adapter as the grid, so its
        // per-position sizes refer to the adapter's rows.
        final GridLayoutManager paletteLayoutManager = new GridLayoutManager(getActivity(), 3);
        paletteLayoutManager.setSpanSizeLookup(new PaletteSpanSizeLookup(this, palette, adapter));
        paletteGrid.setLayoutManager(paletteLayoutManager);
        paletteGrid.setAdapter(adapter);
        paletteGrid.scheduleLayoutAnimation();

        return paletteGrid;
    }

    private Toolbar setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.palette_toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        toolbar.setTitle(R.string.app_title);
        toolbarImage = v.findViewById(R.id.toolbar_image);

        // Toolbar image drawable
        toolbarImage.setImageResource(R.drawable.toolbar_logo);

        return toolbar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new helper replaces the previous one on every resume; permission results that arrive
        // before the first resume go straight to super.
        colormatchHandler = new ColormatchActivity.CameraPermissionHelper(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
        // The helper returns true when it handled the result; otherwise the fragment's default
        // handling runs.
        if (colormatchHandler != null) {
            if (colormatchHandler.onRequestPermissionsResult(requestCode, permissions, grantResults))
                return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The ordinal of each constant serves both as the RecyclerView view type and as the prefix of
     * the adapter's row strings.
     */
    enum ItemType {
        SWATCH,
        HEADER,
        PROMO1,
        PROMO2,
        PROMO3,
        FOOTER
    }

    /**
     * Backed by a list of "type:index" strings in which the index is a swatch position for swatch
     * rows and is never read for other rows; only swatch rows are bound with data.
     */
    public class PaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements View.OnClickListener {
        private ColorPalette palette;

        private ArrayList<String> rows;

        public PaletteAdapter(ColorPalette palette) {
            super();
            this.palette = palette;

            // Rows run header, each swatch in order, then footer. For example, 10 swatches without
            // a purchase give the header, swatches 0 to 8, PROMO1, swatch 9 and the footer: 13
            // rows.
            rows = new ArrayList<String>();
            rows.add(ItemType.HEADER.ordinal() + ":");
            for (int i = 0; i < this.palette.getSwatches().size(); i++) {
                rows.add(ItemType.SWATCH.ordinal() + ":" + i);

                // Promos follow swatches 8, 16 and 22, so each appears only when the palette is
                // long enough to reach that index.
                if (!app.isProductPurchased()) {
                    if (i == 8)
                        rows.add(ItemType.PROMO1.ordinal() + ":" + 0);
                    else if (i == 16)
                        rows.add(ItemType.PROMO2.ordinal() + ":" + 1);
                    else if (i == 22)
                        rows.add(ItemType.PROMO3.ordinal() + ":" + 2);
                }
            }
            rows.add(ItemType.FOOTER.ordinal() + ":");
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int i) {
            // split drops the trailing empty string, so header and footer rows yield one element;
            // only element 0 is read here.
            return Integer.parseInt(rows.get(i).split(":")[0]);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            if (viewType == ItemType.HEADER.ordinal()) {
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_header_item, parent, false);

                holder = new HeaderHolder(headerView);
            } else if (viewType == ItemType.FOOTER.ordinal()) {
                View footerView =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_footer_item, parent, false);

                holder = new FooterHolder(footerView);
            }
            else if (viewType == ItemType.PROMO1.ordinal()){
                View promoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_promo1_item, parent, false);
                // Fixed ids let onClick tell the promo cards apart; every copy of a promo layout
                // gets the same id.
                promoView.setId(R.id.palette_promo1_card);
                promoView.setOnClickListener(this);
                holder = new PromoHolder(promoView);
            }
            else if (viewType == ItemType.PROMO2.ordinal()) {
                View promoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_promo2_item, parent, false);
                promoView.setId(R.id.palette_promo2_card);
                promoView.setOnClickListener(this);
                holder = new PromoHolder(promoView);
            }
            else if (viewType == ItemType.PROMO3.ordinal()) {
                View promoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_promo3_item, parent, false);
                promoView.setId(R.id.palette_promo3_card);
                promoView.setOnClickListener(this);
                holder = new PromoHolder(promoView);
            }
            else {
                // Any other type, in practice SWATCH, gets a swatch cell.
                View swatchItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.palette_swatch_item, parent, false);
                swatchItemView.setOnClickListener(this);
                holder = new SwatchHolder(swatchItemView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            String item = rows.get(i);
            int viewType = Integer.parseInt(item.split(":")[0]);

            // Header and footer fill their content in their holder constructors and promos are
            // static, so only swatch rows are bound here.
            if (viewType == ItemType.SWATCH.ordinal()){
                SwatchHolder holder = (SwatchHolder)viewHolder;
                ColorPalette.Swatch swatch = palette.getSwatches().get(Integer.parseInt(item.split(":")[1]));

                // The swatch is kept as the view's tag so onClick can recover it without knowing
                // the position.
                holder.itemView.setTag(swatch);
                holder.swatchCard.setCardBackgroundColor(swatch.getColor());
            }
        }

        @Override
        public void onClick(View view) {
            // The last branch assumes a swatch cell whose tag was set in onBindViewHolder.
            if (view.getId() == R.id.switch_palette_button) {
                PaletteSwitcherActivity.start(PaletteFragment.this.getActivity());
            } else if (view.getId() == R.id.palette_promo1_card) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://palette-vendor.example/mobile-apps"));
                    startActivity(intent);
            }
            else if((view.getId() == R.id.palette_promo2_card) || (view.getId() == R.id.palette_promo3_card)){
                PaletteSwitcherActivity.start(PaletteFragment.this.getActivity());
            }
            else {
                ColorPalette.Swatch swatch = (ColorPalette.Swatch)view.getTag();
                SwatchActivity.launch(PaletteFragment.this.getActivity(), swatch, SwatchActivity.Transition.UNDEFINED);
            }
        }


        protected class SwatchHolder extends RecyclerView.ViewHolder {

            protected GridItemView swatchCard;

            public SwatchHolder(View v) {
                super(v);
                swatchCard = v.findViewById(R.id.swatch_item_card);
            }
        }

        /**
         * The name comes from the palette active when the holder is created, not when it is bound;
         * an exception while filling it is printed and the header stays as inflated.
         */
        protected class HeaderHolder extends RecyclerView.ViewHolder {
            protected Button switchButton;

            public HeaderHolder(View v) {
                super(v);

                try {
                    switchButton = v.findViewById(R.id.switch_palette_button);
                    switchButton.setText(app.getActivePalette().getName());
                    switchButton.setOnClickListener(PaletteAdapter.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Shows the version name prefixed with "v."; an exception is printed and leaves the
         * layout's own text.
         */
        protected class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View v) {
                super(v);

                try {
                    String versionStr = app.getVersionName();
                    TextView txt = v.findViewById(R.id.versionText);
                    txt.setText("v." + versionStr);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        protected class PromoHolder extends RecyclerView.ViewHolder {
            public PromoHolder(View v) {
                super(v);
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.palette_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only because onCreate enabled the options menu.
        inflater.inflate(R.menu.palette_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        toolbar = setupToolbar(v);
        // app must be set before setupGrid, since building the adapter reads it.
        app = (MyPaletteApp)getActivity().getApplication();
        paletteGrid = setupGrid(v);
    }

    public static PaletteFragment newInstance() {
        return new PaletteFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.find_best_match) {
            // Relies on colormatchHandler having been created in onResume().
            colormatchHandler.requestCameraPermission(null);
            return true;
        }
        else if (id == R.id.launch_help) {
            // Both handled items return true so the selection goes no further.
            app.openHelp();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as app and colormatchHandler
        // persist while the views are recreated and rebuilt in onViewCreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
}
