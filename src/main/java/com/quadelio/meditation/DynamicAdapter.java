/*
 * Backs a spinner dropdown of meditation profiles, showing each profile's name. It keeps its own
 * list filled from the constructor argument, and each mutating method calls notifyDataSetChanged
 * so the attached view refreshes.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;

public final class DynamicAdapter extends BaseAdapter {
    private List<Profile> profiles = new ArrayList<Profile>();
    private Context context;

    public DynamicAdapter(List<Profile> allProfiles, Context context) {
        this.context = context;
        profiles.addAll(allProfiles);
    }

    public final void addProfile(final Profile profile) {
        profiles.add(profile);
        notifyDataSetChanged();
    }

    /**
     * Matches by id rather than object identity and removes only the first match; returns its
     * former index, or -1 when none matched.
     */
    public final int deleteProfile(final Profile profile) {
        int index = -1;
        for (int i = 0; i < profiles.size(); i++) {
            final Profile current = profiles.get(i);
            if (profile.getId() == current.getId()) {
                profiles.remove(i);
                notifyDataSetChanged();
                index = i;
                break;
            }
        }
        return index;
    }

    public final void renameProfile(Profile profileToEdit, String newName) {
        profileToEdit.setName(newName);
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position falls back to the first profile, so the list must not be empty.
     */
    public final Profile getProfile(int pos) {
        int index;
        if (pos < 0 || pos >= profiles.size() ) {
            index = 0;
        } else {
            index = pos;
        }
        return profiles.get(index);
    }

    @Override
    public final int getCount() {
        return profiles.size();
    }

    @Override
    public final Object getItem(final int position) {
        // Returns the name, not the Profile, which getView casts to CharSequence; getProfile gives
        // the object.
        return profiles.get(position).getName();
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call; convertView is not reused.
        final CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        checkedTextView.setText((CharSequence) getItem(position));
        // Removes the check mark the dropdown layout would otherwise show.
        checkedTextView.setCheckMarkDrawable(null);
        return checkedTextView;
    }
}
