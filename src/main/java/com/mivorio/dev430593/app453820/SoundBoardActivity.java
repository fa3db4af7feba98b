/*
 * Lists the podcast screens named by class in R.array.podcast_classes, one row each, and starts
 * the tapped one through an explicit intent built from its class name. The overrides below supply
 * MivorioActivity with the toolbar setting, parent checks and analytics labels.
 */
package com.mivorio.dev430593.app453820;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start screen and the screen that up navigation of the podcast screens returns to
 * (R.array.activity_000_classes): the podcasts of R.array.podcast_classes by name; a tap opens
 * that podcast's episode list.
 */
public class SoundBoardActivity extends MivorioActivity
{
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private DetachingRecyclerView podcastList;
    private String[] podcastClasses;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.podcast_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        podcastClasses = getResources().getStringArray(R.array.podcast_classes);
        podcastList = (DetachingRecyclerView) findViewById(R.id.podcast_list);
        podcastList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
    }

    /**
     * The list drops its adapter whenever it leaves the window, so it is given one on each start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Checked so an adapter that is still attached is kept rather than replaced on every
        // start.
        if (podcastList.getAdapter() == null)
            podcastList.setAdapter(new PodcastsAdapter());
    }

    private final class PodcastsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The platform layout whose root is a single TextView, which onBindViewHolder casts
            // to.
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, since ViewHolder is abstract and these rows need no
            // extra fields.
            return new RecyclerView.ViewHolder(row) { };
        }

        /**
         * Row i shows the name AppUtils.getAppName gives for index i and opens podcastClasses[i],
         * so those names must follow the order of podcastClasses.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            ((TextView) holder.itemView).setText(AppUtils.getAppName(SoundBoardActivity.this, position));
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Read at click time rather than captured at bind, so a row that was rebound
                    // still opens the class it shows. NO_POSITION, as during a pending update or
                    // after removal, is ignored.
                    int index = holder.getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION)
                        startActivity(new Intent().setClassName(SoundBoardActivity.this, podcastClasses[index]));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // The row count follows podcastClasses alone.
            return podcastClasses.length;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * False: the parents named in activity_000_classes are this screen itself.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed string, not read from resources like the title above.
        return "Podcasts";
    }
}
