/*
 * Hosts a WebView inside a layout looked up by name and enables JavaScript, DOM storage and zoom
 * on it; a loading overlay is shown while a page loads and hidden when it finishes or fails, and a
 * failure also shows errorMessage as a toast. On each resume it takes over the host
 * BelviNorTabActivity's header buttons (reload, favourite, share and cart) and sends their clicks
 * to protected hook methods that subclasses override. The cart badge is driven by a CART_COUNT
 * value in shared preferences. changeDetailImage polls the loading flag set by the client
 * callbacks and calls the page's changeImage script only once loading has stopped. After activity
 * creation the fragment registers as the theme listener and repaints its backgrounds from
 * ALCSettings. On destroy it clears the WebView cache and destroys the WebView after the zoom
 * controls timeout.
 */
package com.belvinor.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvinor.GlobalVariables;
import com.belvinor.util.ALCSettings;
import com.belvinor.util.ALCUtils;
import com.belvinor.util.AlertUtils;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class BaseWebViewFragment extends Fragment implements BelviNorTabActivity.ThemeUpdateListener {
    // The delay in milliseconds before changeDetailImage's first check, and between each recheck
    // while a page is loading.
    private static final long IMAGE_LOAD_DELAY = 200;

    private WebView mWebView = null;
    
    private ImageButton mReloadBtn, mFavoriteBtn, mShareBtn, mCartBtn;

    private LinearLayout mLoadingView = null;
    
    private FrameLayout mainLayout;

    private ImageView mImgAddFavuriteAni = null;

    private TextView mCartBadge = null;

    private String mTemplate = null;

    public boolean isOptionBarShowing = false;

    // Set in onPageStarted and cleared in onPageFinished; changeDetailImage keeps waiting while it
    // is true.
    private boolean isWebViewLoading = false;

    // This error message can be used when a different message is not provided
    // via setErrorMessage
    private String errorMessage = "Unable to load page";

    public BaseWebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ALCUtils.getResourceId("layout", "fragment_webview_base"), container, false);
        
        mLoadingView = (LinearLayout) view.findViewById(ALCUtils.getResourceId("id", "loading_view"));
        mainLayout = (FrameLayout) view.findViewById(ALCUtils.getResourceId("id", "main_frame"));
        mWebView = (WebView) view.findViewById(ALCUtils.getResourceId("id", "detail_webview"));

        // This must run after mWebView is found, because every setting is applied through
        // getWebView.
        cofigWebView();

        // The badge belongs to the activity's header, not to this fragment's layout, which is why
        // it is fetched from the activity.
        mCartBadge = ((BelviNorTabActivity) getActivity()).getHeaderCargeBadge();

        mImgAddFavuriteAni = (ImageView) view.findViewById(ALCUtils.getResourceId("id", "adding_favouirte_ani"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mainLayout comes from onCreateView, so this first paint relies on the view already being
        // created.
        applyTheme();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(this);
    }

    private void cofigWebView() {
        // Blanks any content left from earlier before the settings are applied.
        getWebView().clearView();
        getWebView().getSettings().setJavaScriptEnabled(true);

        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setUseWideViewPort(true);

        getWebView().getSettings().setDomStorageEnabled(true);

        getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);

        // Scrollbars are drawn over the content at the view's edge instead of taking padding
        // space.
        getWebView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Theme color
        getWebView().setBackgroundColor(ALCSettings.BG_COLOR);

        // Render with a software layer on Honeycomb and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Before HONEYCOMB there are no layer types, so this call only runs on that version
            // and later.
            getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Each callback first runs DetailWebViewClient's own handling and then updates the loading
        // flag and the overlay.
        getWebView().setWebViewClient(new DetailWebViewClient(getActivity()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isWebViewLoading = true;
                showLoadingView(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isWebViewLoading = false;
                showLoadingView(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showLoadingView(false);
                // errorMessage is read when the error happens, so a setErrorMessage call affects
                // any failure after it.
                AlertUtils.showToast(getActivity(), errorMessage);
            }
        });
    }

    // Resets the activity header, then takes right-hand slots 1 to 4 for cart, reload, share and
    // favourite, each 37 by 37.
    private void setHeaderButtons() {
        ((BelviNorTabActivity) getActivity()).resetHeaderButtons();
        ((BelviNorTabActivity) getActivity()).showHeaderTitleImage(false);

        // Reload button
        mReloadBtn = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn2(37, 37);
        // Each click goes to an overridable hook; in this class only onShareClick does anything.
        mReloadBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_square_reload"));
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClick();
            }
        });

        // Favorite btn
        mFavoriteBtn = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn4(37, 37);
        mFavoriteBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_favorite"));
        mFavoriteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFavoriteClick();
            }
        });

        // Share btn
        mShareBtn = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn3(37, 37);
        mShareBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_share"));
        mShareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });

        // Cart btn
        mCartBtn = ((BelviNorTabActivity) getActivity()).getHeaderRightBtn1(37, 37);
        mCartBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_cart"));
        mCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCartClick();
            }
        });
    }

    public WebView getWebView() {
        return mWebView;
    }

    public String getTemplate(String templateFileName) {
        // The template is cached after the first call; getTemplate("a") followed by
        // getTemplate("b") returns the template for "a" both times.
        if (mTemplate == null) {
            mTemplate = ALCUtils.getTemplateFromResources(templateFileName);
        }
        return mTemplate;
    }

    protected void applyTheme() {
        // Exceptions are caught and printed, so a call made before onCreateView, when mainLayout
        // is still null, does not crash.
        try {
            if (getWebView() != null) {
                getWebView().setBackgroundColor(ALCSettings.BG_COLOR);
            }
            mainLayout.setBackgroundColor(ALCSettings.BG_COLOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    /**
     * Change the detail image in the web view once the page has finished loading
     * 
     * @param imagePath
     */
    public void changeDetailImage(final String imagePath) {
        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called on a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        final Runnable updateImage = new Runnable() {
            public void run() {
                if (isWebViewLoading) {
                    // The runnable reposts itself while a page is loading; if loading ends at 500
                    // ms, the checks at 200 and 400 ms repost and the script runs at 600 ms.
                    handler.postDelayed(this, IMAGE_LOAD_DELAY);
                } else {
                    try {
                        // Escape the path so it stays inside the JavaScript string literal
                        String safePath = imagePath == null ? null
                                : imagePath.replace("\\", "\\\\").replace("'", "\\'");
                        // The page must define a changeImage JavaScript function; the escaping
                        // above doubles backslashes first and then escapes quotes, so a'b becomes
                        // a\'b.
                        getWebView().loadUrl("javascript:changeImage('" + safePath + "')");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The first check runs after 200 ms even when no page is loading.
        handler.postDelayed(updateImage, IMAGE_LOAD_DELAY);
    }

    /*
     * View visibility related methods
     */

    /**
     * Show or hide the loading view
     * 
     * @param visibility
     *            true to show, false to hide
     */
    public void showLoadingView(boolean visibility) {
        showView(mLoadingView, visibility);
    }

    // Show or hides the view based on the visibility boolean
    private void showView(View v, boolean visibility) {
        v.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    protected void onReloadClick() {

    }

    protected void onFavoriteClick() {

    }

    protected void onShareClick() {
        // Sets a global flag before any subclass share handling; the flag is read outside this
        // class.
        GlobalVariables.IS_COMING_FROM_DETAIL_VIEW_FRAGMENT = true;
    }

    protected void onCartClick() {

    }

    protected void showReloadButton(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;
        mReloadBtn.setVisibility(visibility);
    }

    protected void showActiveFavoriteButton(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;
        mFavoriteBtn.setVisibility(visibility);
        // The icon is switched to the active drawable whether value is true or false.
        mFavoriteBtn.setImageResource(ALCUtils.getResourceId("drawable", "btn_s_fav_p2x"));
    }

    protected void showFavoriteButton(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;
        mFavoriteBtn.setVisibility(visibility);
    }

    protected void showCartButton(boolean isUsingCart) {
        int visibility = isUsingCart ? View.VISIBLE : View.GONE;
        mCartBtn.setVisibility(visibility);
        // The badge follows the cart button, so hiding the cart also hides its count.
        updateCartBadge(isUsingCart);
    }

    protected void showShareButton(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;
        mShareBtn.setVisibility(visibility);
    }

    protected ImageButton getFavoriteButton() {
        return mFavoriteBtn;
    }

    protected void doAddToFavoriteAnimation(String apiType) {
        // The WebView is snapshotted through its drawing cache; if getDrawingCache returns null,
        // no animation runs.
        getWebView().setDrawingCacheEnabled(true);
        Bitmap bm = getWebView().getDrawingCache();
        if (bm != null) {
            mImgAddFavuriteAni.setImageBitmap(bm);

            DisplayMetrics displayResolution = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayResolution);

            int rightPosition;

            // The end x is measured back from the right edge by a multiple of the cart button's
            // right edge: with right 300 and width 1080, the menu case gives 1200 and x1 = -120,
            // and otherwise 900 and x1 = 180.
            if (apiType.equalsIgnoreCase("menu") && mCartBtn.getVisibility() == View.VISIBLE) {
                rightPosition = mCartBtn.getRight() * 4;
            } else {
                rightPosition = mCartBtn.getRight() * 3;
            }
            float x0 = 0f, x1 = displayResolution.widthPixels - rightPosition;

            // y0 and y1 are equal, so the snapshot moves only sideways, 17 px above the favourite
            // button's top.
            float y0 = 0 + mFavoriteBtn.getTop() - 17, y1 = 0 + mFavoriteBtn.getTop() - 17;

            mImgAddFavuriteAni.bringToFront();
            mImgAddFavuriteAni.setVisibility(View.VISIBLE);
            AnimationSet animationSet = new AnimationSet(false);
            // fillAfter keeps the shrunken end state, and the listener hides the image once the
            // animation ends.
            animationSet.setFillAfter(true);

            animationSet.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mImgAddFavuriteAni.setVisibility(View.GONE);
                }
            });

            // The image shrinks from full size to nothing around its top-left corner while the
            // translation runs; both last 750 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f);
            scaleAnimation.setDuration(750);
            animationSet.addAnimation(scaleAnimation);

            TranslateAnimation translateAnimation = new TranslateAnimation(x0, x1, y0, y1);
            System.out.println(x1 + "\t" + y0 + "\t" + y1 + "");
            translateAnimation.setDuration(750);
            animationSet.addAnimation(translateAnimation);

            mImgAddFavuriteAni.startAnimation(animationSet);

        }
    }

    protected void updateCartBadge(boolean isUsingCart) {
        SharedPreferences sharedPreference = ALCUtils.getSharedPreference();
        int cartCount;
        // The badge is shown only when the cart is in use and the stored count is above 0; a
        // missing key or a count of 0 hides it.
        if (sharedPreference.contains("CART_COUNT") && isUsingCart) {
            cartCount = sharedPreference.getInt("CART_COUNT", -1);
            if (cartCount > 0) {
                mCartBadge.setText(String.valueOf(cartCount));
                mCartBadge.setVisibility(View.VISIBLE);
            } else {
                mCartBadge.setVisibility(View.GONE);
            }
        } else {
            mCartBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((BelviNorTabActivity) getActivity()).setThemeUpdateListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is rebuilt on every resume, so the buttons are restored after another screen
        // has used the header.
        setHeaderButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        long timeout = ViewConfiguration.getZoomControlsTimeout();

        // Clear the cache and destroy the web view once the zoom controls have timed out. The
        // view is already detached here, so a main-thread Handler runs the destroy.
        getWebView().clearCache(true);
        try {
            // getWebView is read when the runnable fires, after the zoom controls timeout, so the
            // destroy happens once the zoom controls would have timed out.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getWebView().destroy();
                }
            }, timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeUpdateListener() {
        // Unlike the list fragment, this callback has no created-view check; applyTheme's null
        // check and try block cover calls that come before the view exists.
        applyTheme();
    }
}
