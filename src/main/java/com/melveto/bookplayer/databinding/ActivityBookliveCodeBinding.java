/*
 * Holds typed references to the views of the activity_booklive_code layout: an ImageButton, a
 * TextView, an EditText and the binding of the included footer layout. The inflate overloads
 * inflate the layout and hand its root to bind, and bind can also be used on a view inflated
 * elsewhere. bind looks each required id up in turn and builds the instance only after all four
 * are found; otherwise it throws with the missing id's name.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class ActivityBookliveCodeBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageButton bookliveCodeBack;

    @NonNull public final BookliveFooterLayoutBinding bookliveFooterLayout;

    @NonNull public final TextView numberCodeDesc;

    @NonNull public final EditText numberCodeInput;

    private ActivityBookliveCodeBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton bookliveCodeBack,
            @NonNull BookliveFooterLayoutBinding bookliveFooterLayout,
            @NonNull TextView numberCodeDesc, @NonNull EditText numberCodeInput) {
        this.rootView = rootView;
        this.bookliveCodeBack = bookliveCodeBack;
        this.bookliveFooterLayout = bookliveFooterLayout;
        this.numberCodeDesc = numberCodeDesc;
        this.numberCodeInput = numberCodeInput;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBookliveCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBookliveCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false and calling addView afterwards keeps the return value as the inflated
        // root, whereas attachToRoot true would return parent and bind would search the wrong
        // view. When attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.activity_booklive_code, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBookliveCodeBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        missingId: {
            // Ids are checked in this order, so when several are absent the first one is reported;
            // with only number_code_desc missing, id holds R.id.number_code_desc when the block is
            // left.
            id = R.id.booklive_code_back;
            ImageButton bookliveCodeBack = ViewBindings.findChildViewById(rootView, id);
            if (bookliveCodeBack == null) {
                break missingId;
            }

            id = R.id.booklive_footer_layout;
            View bookliveFooterLayout = ViewBindings.findChildViewById(rootView, id);
            if (bookliveFooterLayout == null) {
                break missingId;
            }
            BookliveFooterLayoutBinding binding_bookliveFooterLayout = BookliveFooterLayoutBinding.bind(bookliveFooterLayout);

            id = R.id.number_code_desc;
            TextView numberCodeDesc = ViewBindings.findChildViewById(rootView, id);
            if (numberCodeDesc == null) {
                break missingId;
            }

            id = R.id.number_code_input;
            EditText numberCodeInput = ViewBindings.findChildViewById(rootView, id);
            if (numberCodeInput == null) {
                break missingId;
            }

            // A root of any type other than LinearLayout fails here with a ClassCastException.
            return new ActivityBookliveCodeBinding((LinearLayout) rootView, bookliveCodeBack,
                    binding_bookliveFooterLayout, numberCodeDesc, numberCodeInput);
        }
        // getResourceName gives a package:type/entry name, so the message ends in id/ and the
        // entry name; an unknown id throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
