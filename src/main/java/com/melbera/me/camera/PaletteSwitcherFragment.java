/*
 * Palette picker built from three card containers: free presets, premium presets that can be
 * switched only after purchase, and the signed-in user's custom palettes, each card a child
 * fragment with separators between them. onResume relies on fields set in onViewCreated, which the
 * fragment lifecycle runs first. loadCustomPalettes can be called again to show a loading message
 * or rebuild the custom list, and a login form takes the list's place when no user is signed in.
 * The unlock button and showUnlockResult bracket a purchase run by the host activity.
 */
package com.melbera.me.camera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbera.me.MyPaletteApp;
import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.autumn.R;
import com.melbera.me.display.UiUtils;
import com.melbera.me.inventory.InventoryItem;
import com.melbera.me.palette.PaletteIndex;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/**
 * Fragment for selecting new color palette
 */
public class PaletteSwitcherFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private MyPaletteApp app;
    private Toolbar toolbar;
    private Button unlockButton;
    private Button refreshButton;
    private TextView priceLabel;
    private View unlockPanel;
    /**
     * Set only through newInstance. A null paletteId means the active palette. product is read
     * only when the unlock panel is shown.
     */
    private String paletteId;
    private InventoryItem product;

    public PaletteSwitcherFragment() {
        // Required empty public constructor
    }

    /**
     * The values sit in fields, not in the argument bundle, so a fragment the system recreates
     * starts with both null.
     */
    public static PaletteSwitcherFragment newInstance(String paletteId, InventoryItem product) {
        PaletteSwitcherFragment fragment = new PaletteSwitcherFragment();
        fragment.paletteId = paletteId;
        fragment.product = product;

        return fragment;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Adds one PaletteInfoFragment per entry, with a SeparatorFragment between neighbours, all in
     * one transaction: n entries give n cards and n-1 separators. Name and description are looked
     * up as string resources by key, so a key with no matching string makes getString throw; the
     * card for selectedPaletteId starts active.
     */
    private void addPresetCards(int containerId, List<PaletteIndex.PaletteEntry> palettes, String selectedPaletteId, boolean enabled, boolean isFree) {
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < palettes.size(); i++) {
            PaletteIndex.PaletteEntry p = palettes.get(i);

            String paletteNameIdentifier = p.getNameKey();
            String paletteName = getString(getResources().getIdentifier(paletteNameIdentifier, "string", app.getPackageName()));

            String descriptionKeyIdentifier = p.getDescriptionKey();
            String paletteDescription = getString(getResources().getIdentifier(descriptionKeyIdentifier, "string", app.getPackageName()));

            PaletteInfoFragment f = PaletteInfoFragment.newInstance(p.getResource(), paletteName, paletteDescription, p.getAvatar(), p.getColorCount(),
                            p.getResource().equals(selectedPaletteId), enabled, isFree);

            ft.add(containerId, f);

            if (i < palettes.size() - 1) {
                SeparatorFragment sf = new SeparatorFragment();
                ft.add(containerId, sf);
            }
        }

        // Lets the change commit even after state has been saved, at the cost of losing it if that
        // state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Same layout as addPresetCards, but for custom palettes, using each summary's id, title,
     * colours and share link.
     */
    private void addPaletteCards(int containerId, List<PaletteIndex.PaletteSummary> palettes, String selectedPaletteId, boolean enabled, boolean isFree) {
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < palettes.size(); i++) {
            PaletteIndex.PaletteSummary p = palettes.get(i);

            String paletteName = p.getTitle();
            String editURL = p.getShareLink();

            List<String> colors = p.getColors();
            CustomPaletteInfoFragment f = CustomPaletteInfoFragment.newInstance(p.getId(), paletteName, colors, editURL,
                    p.getId().equals(selectedPaletteId), enabled, isFree);

            ft.add(containerId, f);

            if (i < palettes.size() - 1) {
                SeparatorFragment sf = new SeparatorFragment();
                ft.add(containerId, sf);
            }
        }

        ft.commitAllowingStateLoss();
    }

    private Toolbar setupToolbar(View v) {
        Toolbar toolbar = v.findViewById(R.id.palette_switcher_toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        toolbar.setTitle(R.string.choose_palette_title);

        return toolbar;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Until the product is bought, the panel shows the product's formatted price, so product
        // must be non-null in that case.
        if (app.isProductPurchased()) {
            unlockPanel.setVisibility(View.GONE);
        }
        else {
            priceLabel.setText(String.format(getString(R.string.palette_switcher_unlock_price_label), product.getPrice()));
            unlockPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.palette_switcher_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.palette_switcher_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        toolbar = setupToolbar(v);
        app = (MyPaletteApp)getActivity().getApplication();

        unlockPanel = v.findViewById(R.id.unlock_panel);
        unlockButton = v.findViewById(R.id.unlock_premium_button);
        unlockButton.setOnClickListener(this);

        priceLabel = v.findViewById(R.id.unlock_price_label);

        refreshButton = v.findViewById(R.id.refresh_custom_palettes_button);
        refreshButton.setOnClickListener(this);

        PaletteIndex palettes = app.getPalettes();

        String paletteId;

        if (this.paletteId == null) {
            paletteId = app.getActivePalette().getId();
        }
        else {
            paletteId = this.paletteId;
        }

        // Add the free palettes card
        addPresetCards(R.id.palette_switcher_free_card, palettes.getFreePalettes(), paletteId, true, true);

        // Set the palette help text
        TextView firstHeaderText = v.findViewById(R.id.chooseSeasonHelpText);
        String firstText = getResources().getString(R.string.choose_palette_help_text);
        firstHeaderText.setText(Html.fromHtml(firstText));

        // Add the premium palettes card
        addPresetCards(R.id.palette_switcher_premium_card, palettes.getOtherPalettes(), paletteId, app.isProductPurchased(), false);

        // Add the custom palette cards
        loadCustomPalettes(paletteId, false);
    }

    /**
     * Rebuilds the custom-palettes container from the app's current summaries. With loading true
     * it disables refresh and shows a loading message; otherwise it shows the login form, a
     * no-palettes message or one card per palette. It returns without doing anything when the
     * fragment is detached.
     */
    public void loadCustomPalettes(String paletteId, boolean loading) {
        Activity activity = getActivity();
        if (activity == null) return;

        List<PaletteIndex.PaletteSummary> customPalettes = app.getPalettes().getSummaries();
        // The container is looked up in the activity's view tree, so the fragment's view must
        // already be attached there.
        LinearLayout rootView = activity.findViewById(R.id.palette_switcher_custom_palettes_card);
        // The cards and login form of an earlier call are removed along with their views.
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (android.support.v4.app.Fragment f : getChildFragmentManager().getFragments()) {
            if (f.getId() == R.id.palette_switcher_custom_palettes_card) ft.remove(f);
        }
        // Removal and the later additions are separate transactions, committed in this order.
        ft.commitAllowingStateLoss();
        // Message layouts inflated straight into the container are views, not fragments, so they
        // are cleared here.
        rootView.removeAllViews();

        if (loading) {
            refreshButton.setEnabled(false);
            View messageLayout = View.inflate(rootView.getContext(), R.layout.palette_switcher_custom_palettes_loading, rootView);
            TextView messageText = messageLayout.findViewById(R.id.palette_switcher_custom_palettes_message);
            messageText.setText(Html.fromHtml(getResources().getString(R.string.palette_switcher_loading_custom_palettes_text)));
        }
        else {
            // When getCurrentUser() returns null, refresh is hidden and a login form fills the container
            // instead of the list.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                refreshButton.setVisibility(View.GONE);
                showLoginForm(R.id.palette_switcher_custom_palettes_card);
            } else {
                // Add the custom palettes card
                if (customPalettes.isEmpty()) {
                    // With a root given, View.inflate attaches the layout and returns the root, so
                    // the message text is found inside the container.
                    View messageLayout = View.inflate(rootView.getContext(), R.layout.palette_switcher_no_custom_palettes, rootView);
                    TextView messageText = messageLayout.findViewById(R.id.palette_switcher_custom_palettes_message);
                    messageText.setText(Html.fromHtml(getResources().getString(R.string.palette_switcher_no_custom_palettes_text)));
                } else {
                    // As with premium presets, custom cards can be switched only after purchase.
                    addPaletteCards(R.id.palette_switcher_custom_palettes_card, customPalettes, paletteId, app.isProductPurchased(), false);
                }

                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item asks the host activity to apply the active palette; the cast requires a
        // PaletteSwitcherActivity host.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            ((PaletteSwitcherActivity) getActivity()).applyActivePalette(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save item never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Called after a purchase attempt: success shows a toast and hides the panel, while failure
     * only re-enables the button disabled in onClick so the user can try again.
     */
    public void showUnlockResult(boolean success) {
        if (success) {
            UiUtils.showToast(getActivity(), getString(R.string.palettes_unlocked_message), Toast.LENGTH_LONG);
            unlockPanel.setVisibility(View.GONE);
        }
        else {
            unlockButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        PaletteSwitcherActivity activity = (PaletteSwitcherActivity)this.getActivity();

        if (v.getId() == R.id.unlock_premium_button) {
            // The button stays disabled until showUnlockResult, so a second tap cannot start
            // another purchase in the meantime.
            unlockButton.setEnabled(false);
            activity.purchaseUnlock();
        }
        else if (v.getId() == R.id.refresh_custom_palettes_button) {
            activity.refreshPalettes();
        }
    }

    /**
     * The form shares the custom-palettes container, so the next loadCustomPalettes call removes
     * it with the cards.
     */
    private void showLoginForm(int containerId) {
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        LoginFragment loginFragment = new LoginFragment();
        ft.add(containerId, loginFragment);
        ft.commitAllowingStateLoss();
    }
}
