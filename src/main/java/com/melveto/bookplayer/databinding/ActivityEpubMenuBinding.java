/*
 * Collects typed references to the views of the activity_epub_menu layout. Plain containers and
 * views are stored as they are found, while each of the seven included sub-layouts is wrapped in
 * its own binding class. The inflate overloads inflate the layout and pass its root to bind, and
 * bind can also be called on a view inflated elsewhere. bind resolves the ids one after another
 * and constructs the binding only when every one is present; otherwise it throws, naming the first
 * id that was absent.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class ActivityEpubMenuBinding implements ViewBinding {
    /**
     * The root is the view handed to bind and is not one of the looked-up children; callers reach
     * it only through getRoot.
     */
    @NonNull private final RelativeLayout rootView;

    @NonNull public final RelativeLayout epubMenuFrame;

    @NonNull public final FrameLayout menuFragment;

    @NonNull public final LinearLayout menuLayout;

    /**
     * Because the field is typed as plain View, bind accepts whatever view class the layout places
     * under naviCenter, and the same holds for naviCenter1.
     */
    @NonNull public final View naviCenter;

    @NonNull public final View naviCenter1;

    /**
     * Each field of a Binding type wraps an included layout. Its root is found by id and passed to
     * that class's bind, and callers reach the include's children through the wrapper.
     */
    @NonNull public final NaviEpubSeekbarBinding naviEpubSeekbar;

    @NonNull public final NaviMoveMenuBinding naviMoveMenu;

    @NonNull public final NaviPageProgressBinding naviPageProgress;

    @NonNull public final NaviTopBinding naviTop;

    @NonNull public final LinearLayout naviTopLayout;

    @NonNull public final NaviTtsSpeakerBinding naviTtsSpeaker;

    @NonNull public final NaviTtsSpeedBinding naviTtsSpeed;

    @NonNull public final SystemBarBackgroundsBinding systemBarBackgrounds;

    @NonNull public final LinearLayout ttsSpeakerLayout;

    @NonNull public final LinearLayout ttsSpeedLayout;

    private ActivityEpubMenuBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout epubMenuFrame, @NonNull FrameLayout menuFragment,
            @NonNull LinearLayout menuLayout, @NonNull View naviCenter, @NonNull View naviCenter1,
            @NonNull NaviEpubSeekbarBinding naviEpubSeekbar,
            @NonNull NaviMoveMenuBinding naviMoveMenu,
            @NonNull NaviPageProgressBinding naviPageProgress, @NonNull NaviTopBinding naviTop,
            @NonNull LinearLayout naviTopLayout, @NonNull NaviTtsSpeakerBinding naviTtsSpeaker,
            @NonNull NaviTtsSpeedBinding naviTtsSpeed,
            @NonNull SystemBarBackgroundsBinding systemBarBackgrounds,
            @NonNull LinearLayout ttsSpeakerLayout, @NonNull LinearLayout ttsSpeedLayout) {
        this.rootView = rootView;
        this.epubMenuFrame = epubMenuFrame;
        this.menuFragment = menuFragment;
        this.menuLayout = menuLayout;
        this.naviCenter = naviCenter;
        this.naviCenter1 = naviCenter1;
        this.naviEpubSeekbar = naviEpubSeekbar;
        this.naviMoveMenu = naviMoveMenu;
        this.naviPageProgress = naviPageProgress;
        this.naviTop = naviTop;
        this.naviTopLayout = naviTopLayout;
        this.naviTtsSpeaker = naviTtsSpeaker;
        this.naviTtsSpeed = naviTtsSpeed;
        this.systemBarBackgrounds = systemBarBackgrounds;
        this.ttsSpeakerLayout = ttsSpeakerLayout;
        this.ttsSpeedLayout = ttsSpeedLayout;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // The return type is narrowed from ViewBinding's View to RelativeLayout, so callers need
        // no cast.
        return rootView;
    }

    @NonNull
    public static ActivityEpubMenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEpubMenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false and calling addView afterwards keeps the inflated root as the return
        // value, because with attachToRoot true LayoutInflater returns parent, which bind would
        // then search and cast. parent still supplies the root's layout params and must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_epub_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEpubMenuBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // Lookups follow declaration order, so the error names the first absent id. For example,
        // if both navi_top and ttsSpeedLayout are missing, the block is left with id set to
        // R.id.navi_top.
        missingId: {
            id = R.id.epub_menu_frame;
            RelativeLayout epubMenuFrame = ViewBindings.findChildViewById(rootView, id);
            if (epubMenuFrame == null) {
                break missingId;
            }

            id = R.id.menuFragment;
            FrameLayout menuFragment = ViewBindings.findChildViewById(rootView, id);
            if (menuFragment == null) {
                break missingId;
            }

            id = R.id.menuLayout;
            LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
            if (menuLayout == null) {
                break missingId;
            }

            id = R.id.naviCenter;
            View naviCenter = ViewBindings.findChildViewById(rootView, id);
            if (naviCenter == null) {
                break missingId;
            }

            id = R.id.naviCenter1;
            View naviCenter1 = ViewBindings.findChildViewById(rootView, id);
            if (naviCenter1 == null) {
                break missingId;
            }

            id = R.id.navi_epub_seekbar;
            View naviEpubSeekbar = ViewBindings.findChildViewById(rootView, id);
            if (naviEpubSeekbar == null) {
                break missingId;
            }
            // The include's binding is built as soon as its root is found, before later ids are
            // checked, so a failure further down throws away bindings already made.
            NaviEpubSeekbarBinding binding_naviEpubSeekbar = NaviEpubSeekbarBinding.bind(naviEpubSeekbar);

            id = R.id.navi_move_menu;
            View naviMoveMenu = ViewBindings.findChildViewById(rootView, id);
            if (naviMoveMenu == null) {
                break missingId;
            }
            NaviMoveMenuBinding binding_naviMoveMenu = NaviMoveMenuBinding.bind(naviMoveMenu);

            id = R.id.navi_page_progress;
            View naviPageProgress = ViewBindings.findChildViewById(rootView, id);
            if (naviPageProgress == null) {
                break missingId;
            }
            NaviPageProgressBinding binding_naviPageProgress = NaviPageProgressBinding.bind(naviPageProgress);

            id = R.id.navi_top;
            View naviTop = ViewBindings.findChildViewById(rootView, id);
            if (naviTop == null) {
                break missingId;
            }
            NaviTopBinding binding_naviTop = NaviTopBinding.bind(naviTop);

            // This plain container is looked up separately from the navi_top include above, so the
            // layout must carry both ids.
            id = R.id.navi_top_layout;
            LinearLayout naviTopLayout = ViewBindings.findChildViewById(rootView, id);
            if (naviTopLayout == null) {
                break missingId;
            }

            id = R.id.navi_tts_speaker;
            View naviTtsSpeaker = ViewBindings.findChildViewById(rootView, id);
            if (naviTtsSpeaker == null) {
                break missingId;
            }
            NaviTtsSpeakerBinding binding_naviTtsSpeaker = NaviTtsSpeakerBinding.bind(naviTtsSpeaker);

            id = R.id.navi_tts_speed;
            View naviTtsSpeed = ViewBindings.findChildViewById(rootView, id);
            if (naviTtsSpeed == null) {
                break missingId;
            }
            NaviTtsSpeedBinding binding_naviTtsSpeed = NaviTtsSpeedBinding.bind(naviTtsSpeed);

            id = R.id.system_bar_backgrounds;
            View systemBarBackgrounds = ViewBindings.findChildViewById(rootView, id);
            if (systemBarBackgrounds == null) {
                break missingId;
            }
            SystemBarBackgroundsBinding binding_systemBarBackgrounds = SystemBarBackgroundsBinding.bind(systemBarBackgrounds);

            id = R.id.ttsSpeakerLayout;
            LinearLayout ttsSpeakerLayout = ViewBindings.findChildViewById(rootView, id);
            if (ttsSpeakerLayout == null) {
                break missingId;
            }

            id = R.id.ttsSpeedLayout;
            LinearLayout ttsSpeedLayout = ViewBindings.findChildViewById(rootView, id);
            if (ttsSpeedLayout == null) {
                break missingId;
            }

            // The constructor arguments follow the field order. Casting rootView assumes the
            // layout's root is a RelativeLayout, and any other type fails here with a
            // ClassCastException.
            return new ActivityEpubMenuBinding((RelativeLayout) rootView, epubMenuFrame, menuFragment, menuLayout, naviCenter, naviCenter1, binding_naviEpubSeekbar, binding_naviMoveMenu, binding_naviPageProgress, binding_naviTop, naviTopLayout, binding_naviTtsSpeaker, binding_naviTtsSpeed, binding_systemBarBackgrounds, ttsSpeakerLayout, ttsSpeedLayout);
        }
        // getResourceName returns a package:type/entry name for id, giving a message that ends in
        // id/ followed by the entry. An id unknown to the resources throws
        // Resources.NotFoundException before the NullPointerException is built.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
