/*
 * Shows a swipeable pager of news items gathered from two Facebook page feeds and from the first
 * site feed that returns items, and refreshes them in the background while the fragment is
 * resumed. onResume starts a Timer whose task posts to a main-thread Handler, and that Handler
 * launches an RssDownloadTask only when none is pending; onPause cancels the timer. The task
 * downloads each feed, SAX-parses it into RssNews items, interleaves the items taking them from
 * the end of each list, and sorts the result. On the main thread, update() appends the items that
 * are newer than the last shown one and moves the pager to the end. mItems is the list behind the
 * pager adapter, and the prev/next buttons and the date label follow the pager position.
 */
package com.velrinix.radiohaugaland;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinix.radiohaugaland.model.RssNews;
import com.velrinix.radiohaugaland.utils.Typefaces;
import com.velrinix.radiohaugaland.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BottomFragment extends Fragment 
{
	private static final String TAG = BottomFragment.class.getName();

	  /**
	   * Backing list for the pager adapter. Here it is only ever added to and then re-sorted,
	   * never cleared.
	   */
	  private ArrayList<RssNews> mItems = new ArrayList<RssNews>();
	  private FacebookFragmentAdapter mAdapter;
      private ViewPager mPager;

	private boolean isFacebookApp = false;

	MainActivity activity = null;

	  private ImageButton buttonBottomNext, buttonBottomPrev;
	  /**
	   * Set while a download runs. onPreExecute reads it to decide on the spinner, and
	   * doInBackground reads it to skip work.
	   */
	  private boolean isBusy = false;
	  private TextView textRssTime;
	  private ProgressBar loading;
	  
	  /**
	   * The Handler and the Timer are created together in startRssTask and nulled together in
	   * stopRssTask; either one being null means refreshing is stopped.
	   */
	  private Handler mDownloadHandler = null;
	  private Timer mDownloadTimer = null;
	  /**
	   * Non-null while a task is pending. The timer callback starts a new task only when this is
	   * null, and onPostExecute and onDestroy reset it.
	   */
	  private RssDownloadTask downloadTask = null;

	@Override
	public void onAttach(Activity activity) 
	{
		// This cast throws ClassCastException if the host activity is not a MainActivity.
		this.activity = (MainActivity) activity;
	    super.onAttach(activity);
	}
	  
	  public BottomFragment() 
	  {
	  }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// getPackageInfo throws NameNotFoundException when the package is not installed, so
		// reaching the catch records that the app is absent.
		try 
		{
			getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			isFacebookApp = true;
		} 
		catch (Exception e) 
		{
			isFacebookApp = false;
		}
	}

		public FacebookFragmentAdapter getFragmentAdapter() 
		{
			// Uses the child fragment manager, so the page fragments are owned by this fragment
			// rather than by the activity.
			return new FacebookFragmentAdapter(getChildFragmentManager());
		}
		  
	  public interface FeedParser 
	  {
	    List<RssNews> parse();
	  }
	  
	  public abstract class BaseFacebookFeedParser implements FeedParser 
	  {
	      final String feed;
	    	    
	      static final String ITEM = "item";
	      static final String TITLE = "title";
	      static final String LINK = "link";
	      static final String DESCRIPTION = "description";
	      static final String PUB_DATE = "pubDate";

	      protected BaseFacebookFeedParser(String feed) 
	      {
	        this.feed = feed;
	      }
	  }

		//news
	  public abstract class BaseNewsFeedParser implements FeedParser 
	  {
	      final String feed;
	    	    
	      static final String ITEM = "item";
	      static final String TITLE = "title";
	      /**
	       * News feeds take an item's link from its guid element, not from its link element.
	       */
	      static final String LINK = "guid";
	      static final String DESCRIPTION = "description";
	      static final String PUB_DATE = "pubDate";

	      protected BaseNewsFeedParser(String feed) 
	      {
	        // Upper-case entity references are rewritten to "&amp;" before parsing, so the XML
	        // parser does not reject them.
	        this.feed = feed.replace("&AMP;", "&amp;");
	      }
	  }
	  
			// SAX parsers

		  public class SaxFacebookFeedParser extends BaseFacebookFeedParser 
		  {

		    public SaxFacebookFeedParser(String feed) 
		    {
		      super(feed);
		    }

		    @Override
		    public ArrayList<RssNews> parse() 
		    {
		      // A single mutable RssNews is reused for every item. Each field listener overwrites
		      // it, so the end-of-item listener has to store a copy rather than the object itself.
		      final RssNews currentMessage = new RssNews();
		      currentMessage.setIsFacebook(true);
		      // Listeners fire only for the exact path rss/channel/item/child, and elements
		      // anywhere else are ignored.
		      RootElement root = new RootElement("rss");
		      final ArrayList<RssNews> messages = new ArrayList<RssNews>();
		      Element channel = root.getChild("channel");
		      Element item = channel.getChild("item");


		      item.setEndElementListener(new EndElementListener()
		      {
		        public void end() 
		        {
		          messages.add(currentMessage.copy());
		        }
		      });

		      item.getChild("title").setEndTextElementListener(
		    		new EndTextElementListener()
		    		{
		    			public void end(String body) 
		    			{
		    				currentMessage.setTitle(body);
		    			}
		    		});
		      item.getChild("link").setEndTextElementListener(
		    		new EndTextElementListener()
		    		{
		    			public void end(String body) 
		    			{
		    				currentMessage.setLink(body);
		    			}
		    		});
		      
		      item.getChild("description").setEndTextElementListener(
			    		new EndTextElementListener()
			    		{
			    			public void end(String body) 
			    			{
			    				currentMessage.setDescription(body);
			    			}
			    		});
		      
		      item.getChild("pubDate").setEndTextElementListener(
			    		new EndTextElementListener()
			    		{
			    			public void end(String body) 
			    			{
			    				currentMessage.setPubDate(body);
			    			}
			    		});
		      
		      try 
		      {
		        // Parsing runs synchronously and calls the listeners in document order, so
		        // messages is complete when this returns.
		        Xml.parse(feed, root.getContentHandler());
		      } 
		      catch (Exception e) 
		      {
		        // Any parse error is wrapped as a RuntimeException. downloadFacebook catches it
		        // and turns it into an empty list.
		        throw new RuntimeException(e);
		      }
			  // Sorts by RssNews's natural order. The merge in doInBackground relies on this when
			  // it reads each list from the end.
			  Collections.sort(messages);
		      return messages;
		    }
		  }
		  
		  /**
		   * Mirrors SaxFacebookFeedParser, but it marks items as not Facebook and reads the link
		   * from guid. Its input has already had "&AMP;" rewritten by the base constructor.
		   */
		  public class SaxNewsFeedParser extends BaseNewsFeedParser 
		  {

			    public SaxNewsFeedParser(String feed) 
			    {
			      super(feed);
			    }

			    @Override
			    public ArrayList<RssNews> parse() 
			    {
			      final RssNews currentMessage = new RssNews();
			      currentMessage.setIsFacebook(false);
			      RootElement root = new RootElement("rss");
			      final ArrayList<RssNews> messages = new ArrayList<RssNews>();
			      Element channel = root.getChild("channel");
			      Element item = channel.getChild("item");


			      item.setEndElementListener(new EndElementListener()
			      {
			        public void end() 
			        {
			          messages.add(currentMessage.copy());
			        }
			      });

			      item.getChild("title").setEndTextElementListener(
			    		new EndTextElementListener()
			    		{
			    			public void end(String body) 
			    			{
			    				currentMessage.setTitle(body);
			    			}
			    		});
			      item.getChild("guid").setEndTextElementListener(
			    		new EndTextElementListener()
			    		{
			    			public void end(String body) 
			    			{
			    				currentMessage.setLink(body);
			    			}
			    		});
			      
			      item.getChild("description").setEndTextElementListener(
				    		new EndTextElementListener()
				    		{
				    			public void end(String body) 
				    			{
				    				currentMessage.setDescription(body);
				    			}
				    		});
			      
			      item.getChild("pubDate").setEndTextElementListener(
				    		new EndTextElementListener()
				    		{
				    			public void end(String body) 
				    			{
				    				currentMessage.setPubDate(body);
				    			}
				    		});
			      
			      try 
			      {
			        Xml.parse(feed, root.getContentHandler());
			      } 
			      catch (Exception e) 
			      {
			        // downloadSite catches this and substitutes an empty list, which makes the
			        // fallback loop try the next site.
			        throw new RuntimeException(e);
			      }

				  Collections.sort(messages);
			      return messages;
			    }
			}  

	  public class FacebookFragmentAdapter extends FragmentStatePagerAdapter
      {
          public FacebookFragmentAdapter(FragmentManager fm) {
              super(fm);
          }

          @Override
          public Fragment getItem(int position) {
              // Each call builds a fresh RssFragment from the item at that index, passing the news
              // title and text colours from resources. A null entry gives a null page.
              final RssNews message = mItems.get(position);

          	return (message == null)? null: RssFragment.newInstance(message,
          			BottomFragment.this.getActivity().getResources().getColor(R.color.news_title),
          			BottomFragment.this.getActivity().getResources().getColor(R.color.news_text));
          }

          @Override
          public int getCount() {
              return (mItems == null)? 0: mItems.size();
          }

          @Override
          public int getItemPosition(Object object) {
              // Returning POSITION_NONE tells FragmentStatePagerAdapter to drop and recreate that
              // page when notifyDataSetChanged is called.
              if (mItems == null || mItems.size() <= 0 || !(object instanceof RssFragment))
                  return POSITION_NONE;

              for (int i = 0; i < mItems.size(); i++) {
                  if (mItems.get(i) == object)
                      return i;
              }

              return POSITION_NONE;
          }
      }


	   
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	   {
		   if (BuildConfig.DEBUG)
			   Log.d(TAG, "onCreateView");

		   View rootView = inflater.inflate(R.layout.fragment_bottom, container,false);

		   textRssTime = (TextView) rootView.findViewById(R.id.text_rss_time);
		   Typefaces.setCustomFont(getActivity(), textRssTime, "fonts/corbel.ttf");

		   handleBottomButtons(rootView);

		   loading = (ProgressBar) rootView.findViewById(R.id.loading);
		   mPager = (ViewPager) rootView.findViewById(R.id.facebook_pager);
		   mAdapter = getFragmentAdapter();
		   mPager.setAdapter(mAdapter);
		   // Swiping to a page refreshes the date label and the enabled state of the prev/next
		   // buttons.
		   mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		   {
				
				@Override
				public void onPageSelected(int position) 
				{		
					updateTime(position);
					updateBottomPanelButtons();
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) 
				{
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) 
				{
				}
		   });

	      return rootView;
	   }
	   /**
	    * Formats the item's pubDate with the device's locale date format and time format, joined
	    * by a space. The position must be a valid index into mItems.
	    */
	   private void updateTime(int position)
	   {
		   if (textRssTime != null)
		   {
				Date date = mItems.get(position).getPubDate();
				String tmpStr = "";

				DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
				tmpStr = df.format(date);

				df = android.text.format.DateFormat.getTimeFormat(getActivity());
				tmpStr = tmpStr + " " + df.format(date);

				textRssTime.setText(tmpStr);
		   }
	   }
	   
	   private void handleBottomButtons(View rootView)
	   {
		   buttonBottomNext = (ImageButton) rootView.findViewById(R.id.button_bottom_next);
		   buttonBottomNext.setOnClickListener(new View.OnClickListener()
		   {
			
				@Override
				public void onClick(View v) 
				{
					onButtonBottomNextClick();
				}
		   });
		   // Both buttons start disabled. They are enabled by updateBottomPanelButtons once
		   // update() has loaded items.
		   buttonBottomNext.setEnabled(false);
		   
		   buttonBottomPrev = (ImageButton) rootView.findViewById(R.id.button_bottom_prev);
		   buttonBottomPrev.setOnClickListener(new View.OnClickListener()
		   {
			
				@Override
				public void onClick(View v) 
				{
					onButtonBottomPrevClick();
				}
		   });
		   buttonBottomPrev.setEnabled(false);
	   }

	   private void onButtonBottomPrevClick()
	   {
		   if (mPager != null)
		   {
			   int position = mPager.getCurrentItem();
			   // On the first page (position 0) the click does nothing.
			   if (position > 0)
			   {
				   position--;
				   mPager.setCurrentItem(position, true);
				   updateBottomPanelButtons();
			   }
		   }
	   }
	   
	   private void onButtonBottomNextClick()
	   {
		   if (mPager != null)
		   {
			   int position = mPager.getCurrentItem();
			   // With 5 items the last index is 4, so a click on page 4 does not move the pager.
			   if (position < (mItems.size()-1))
			   {
				   position++;
				   mPager.setCurrentItem(position, true);
				   updateBottomPanelButtons();
			   }
		   }
	   }
	   
	   public void updateBottomPanelButtons()
	   {
		   if (buttonBottomNext != null && buttonBottomPrev != null && mPager != null)
		   {
			   buttonBottomPrev.setEnabled(mPager.getCurrentItem() > 0);
			   // Next stays enabled on every page except the last index, size - 1.
			   buttonBottomNext.setEnabled(mPager.getCurrentItem() != (mItems.size()-1));
		   }
	   }
	   
	   public static BottomFragment newInstance()
	   {
		   BottomFragment fragment = new BottomFragment();
		   return fragment;
	   }

	private class RssDownloadTask extends AsyncTask<Void, Void, ArrayList<RssNews>> 
	{
		@Override
		protected void onPreExecute () 
		{
			// The spinner appears only for the first load, when there is nothing shown yet.
			if (mItems.size() == 0 && isBusy == false)
				loading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		private ArrayList<RssNews> downloadFacebook(String urlReady)
		{
			// A null download result is turned into an empty list below, the same as a parse
			// failure, so one bad feed does not stop the others.
			String rss = Utils.downloadUrl(getActivity(), urlReady);
			ArrayList<RssNews> list = null;

			if (AppConstants.DEBUG)
				Log.d(TAG, "rss( " + urlReady +  "): " + rss);
			if (rss != null) 
			{
				SaxFacebookFeedParser parser = new SaxFacebookFeedParser(rss);
				try {
					list = parser.parse();
				} 
				catch (RuntimeException e) 
				{
					list = new ArrayList<RssNews>();
				}
			} 
			else
				list = new ArrayList<RssNews>();

			return list;
		}

		private ArrayList<RssNews> downloadSite(String urlReady)
		{
			String rss = Utils.downloadUrl(getActivity(), urlReady);
			ArrayList<RssNews> list = null;

			if (AppConstants.DEBUG)
				Log.d(TAG, "rss( " + urlReady +  "): " + rss);
			if (rss != null) 
			{
				SaxNewsFeedParser parser = new SaxNewsFeedParser(rss);
				try {
					list = parser.parse();
				} 
				catch (RuntimeException e) 
				{
					list = new ArrayList<RssNews>();
				}
			} 
			else
				list = new ArrayList<RssNews>();

			return list;
		}


		@Override
		protected ArrayList<RssNews> doInBackground(Void... params) 
		{
			ArrayList<RssNews> radioRssNews = null;
			ArrayList<RssNews> aktueltRssNews = null;
			ArrayList<RssNews> sitesRssNews = null;

			if (!isBusy)
			{
				synchronized (this) 
				{
					isBusy = true;
				}

				//загрузка данных с фэйсбука
				radioRssNews = downloadFacebook(AppConstants.URL_GET_FACEBOOK_RADIO);
				aktueltRssNews = downloadFacebook(AppConstants.URL_GET_FACEBOOK_AKTUELT);

				//загрузка данных с сайта
				for (int i = 0; i < AppConstants.URL_GET_NEWS.length; i++)
				{
					// If no site yields items, sitesRssNews keeps the last (empty) result.
					sitesRssNews = downloadSite(AppConstants.URL_GET_NEWS[i]);
					if (sitesRssNews != null && sitesRssNews.size() > 0)
					{
						if (AppConstants.DEBUG)
							Log.d(TAG, "Selected news site: " + i + ", " + AppConstants.URL_GET_NEWS[i]);
						break;
					}
				}

				ArrayList<RssNews> total_list = new ArrayList<RssNews>(AppConstants.MAX_NEWS);
				int count = 0;
				// The number of merge rounds is the length of the longest list. For example, sizes
				// 10, 4 and 20 give 20 rounds.
				int max_idx = Math.max(Math.max((radioRssNews != null)? radioRssNews.size(): 0, (aktueltRssNews != null)? aktueltRssNews.size(): 0), (sitesRssNews != null)? sitesRssNews.size(): 0);
				// Each round takes the i-th item from the end of each list that still has one.
				// With sizes 10, 4 and 20: rounds 0–3 add 3 each (12), rounds 4–9 add 2 each (24),
				// and rounds 10–15 add 1 each (30), after which the count check stops the loop.
				for (int i = 0; i < max_idx && count < AppConstants.MAX_NEWS; i ++)
				{
					if (radioRssNews != null && i < radioRssNews.size())
					{
						total_list.add(radioRssNews.get(radioRssNews.size()-1-i));
						count++;
					}

					if (aktueltRssNews != null && i < aktueltRssNews.size())
					{
						total_list.add(aktueltRssNews.get(aktueltRssNews.size()-1-i));
						count++;
					}

					if (sitesRssNews != null && i < sitesRssNews.size())
					{
						total_list.add(sitesRssNews.get(sitesRssNews.size()-1-i));
						count++;
					}
				}

				// Interleaving mixes the sources, so the list is sorted again before it is handed
				// to update().
				Collections.sort(total_list);
				return total_list;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<RssNews> result) 
		{
			// The result is ignored when downloadTask has already been cleared, as onDestroy does.
			if (downloadTask != null)
			{
				loading.setVisibility(View.GONE);

				update(result);

				synchronized (this) 
				{
					isBusy = false;
				}

				downloadTask = null;
			}
		}
	}
          
      /**
       * Appends only incoming items that compare greater than the current last item, so items
       * equal to or older than it are never added again. It then re-sorts and refreshes the pager.
       * When mItems is empty, every incoming item is taken.
       */
      private void update(ArrayList<RssNews> items)
      {
          boolean bUpdated = false;
          RssNews lastItem = null;
    	  if (mItems.size() > 0)
          {
    		  lastItem = mItems.get(mItems.size()-1);
          }
          
          for (int i = 0; i < items.size(); i++)
          {
        	  if (lastItem == null || items.get(i).compareTo(lastItem) > 0)
        	  {
        		  mItems.add(items.get(i));
        		  bUpdated = true;
        	  }
          }

		  Collections.sort(mItems);
          mPager.getAdapter().notifyDataSetChanged();
    	  
          if (bUpdated)
          {
        	  // Jumps to the newest item. The scroll is animated only when items were already
        	  // shown (lastItem != null), and the first load jumps without animation.
        	  int position = mItems.size()-1;
        	  updateTime(position);
        	  mPager.setCurrentItem(position, lastItem != null);
        	  updateBottomPanelButtons();
          }
      }
      
	   /**
	    * Does nothing if refreshing is already running. The first run happens after delayMillis,
	    * and later runs repeat every DOWNLOAD_DATA_PERIOD_MS.
	    */
	   private void startRssTask(long delayMillis)
	   {
		   	if (mDownloadHandler == null || mDownloadTimer == null)
			{
		   		// The Handler binds to the looper of the calling thread, which is the main thread
		   		// when this is called from onResume. The AsyncTask is therefore created and
		   		// executed there.
		   		mDownloadHandler = new Handler();
		   		// The timer thread posts through its own copy, since stopRssTask clears the field.
		   		final Handler handler = mDownloadHandler;
		   		mDownloadTimer = new Timer();
		   		TimerTask timerTask = new TimerTask()
		   		{
		   			@Override
		   			public void run()
		   			{
		   				// TimerTask.run executes on the Timer's own thread, so the work is posted
		   				// to the Handler instead of being done here.
		   				handler.post(new Runnable()
		   				{
		   					@Override
		   				    public void run()
		   				    {
		   						try
		   						{
			   						// Skips this tick while an earlier download is still pending.
			   						if (downloadTask == null)
			   						{
			   							downloadTask = new RssDownloadTask();
		   								downloadTask.execute();
			   						}
		   						}
		   						catch(Exception e)
		   						{
		   							e.printStackTrace();
		   							// Clearing the field after a failed start lets the next tick
		   							// try again.
		   							downloadTask = null;
		   						}
		   				    }
		   				});
		   			}
		   		};
		   		mDownloadTimer.schedule(timerTask, delayMillis, AppConstants.DOWNLOAD_DATA_PERIOD_MS);
	    		}
	    }

	   
		private void stopRssTask()
		{
		    if(mDownloadHandler != null && mDownloadTimer != null)
		    {    	
		    	// cancel stops future runs and purge drops cancelled tasks from the queue. A
		    	// Runnable that was already posted to the Handler can still start a download.
		    	mDownloadTimer.cancel();
		    	mDownloadTimer.purge();
		    }
		   mDownloadTimer = null;
		   mDownloadHandler = null;
		}
		
	  public void onPause()
	  {
		  stopRssTask();
		  super.onPause();
	  }
	  
	  public void onResume()
	  {
		  // Refreshing restarts with an immediate first run each time the fragment resumes.
		  startRssTask(0);
		  super.onResume();
	  }

	@Override
	public void onDestroy() 
	{
		// cancel any running tasks
		try
		{
			if (downloadTask != null) {
				// cancel(true) also interrupts the background thread if doInBackground is running.
				downloadTask.cancel(true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		downloadTask = null;
			
		
		super.onDestroy();
	}
}
