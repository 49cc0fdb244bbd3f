/*
 * A pager page that shows one provider's videos: either the viewing history read from the local
 * database, or a channel list fetched in the background. newInstance builds an empty channel from
 * the provider. onCreateView inflates a ViewFlipper whose child 0 is treated as the loading view
 * and whose next child holds the list, binds the adapter to the channel's own video list, and then
 * fills that list. History is filled at once from DBAdapter; any other type goes through
 * refreshChannel, which starts a ChannelLoadTask only when no task is running and the list is
 * empty. onChange repeats that filling when called from outside, and does nothing until
 * onCreateView has created the adapter. Tapping an item sends an analytics event and opens
 * LokiActivity.
 */
package com.daltevio.hook.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.daltevio.hook.LokiActivity;
import com.daltevio.hook.R;
import com.daltevio.hook.UserData;
import com.daltevio.hook.adapter.ChannelMultipleViewAdapter;
import com.daltevio.hook.dao.DBAdapter;
import com.daltevio.hook.task.ChannelLoadTask;
import com.daltevio.hook.vo.ChannelType;
import com.daltevio.hook.vo.ChannelVO;
import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public final class ChannelFragment extends Fragment implements ChangeListener
{
   /**
    * Bundle key under which only the provider is saved; the videos are not saved and are loaded
    * again.
    */
   private static final String KEY_CONTENT = "ChannelFragment:Content";
   
   /**
    * One loader shared by every instance; both the adapter and the scroll listener use it.
    */
   private static final ImageLoader imageLoader = ImageLoader.getInstance();
   
   private ProviderVO providerVO;
   private ChannelVO channelVO;
   private ChannelLoadTask channelLoadTask;
   private ChannelMultipleViewAdapter multipleViewAdapter;
   private DBAdapter dbAdapter;
   private ViewFlipper viewFlipper;
   
   /**
    * A history provider gets a history-typed channel named by its content name. Any other provider
    * is named by its content name, or by its default URL when that name is null or empty. The
    * video list always starts empty and is filled in onCreateView.
    */
   public static ChannelFragment newInstance(ProviderVO providerVO, final int pos, final int size)
   {
      ChannelFragment fragment = new ChannelFragment();
      ChannelVO channel;
      if (providerVO.getChannelType().equals(ChannelType.history))
      {
          channel = new ChannelVO(providerVO.getContentName(), new ArrayList<VideoInfoVO>(), ChannelType.history);
      }
      else
      {
          final String channelName = TextUtils.isEmpty(providerVO.getContentName()) ? providerVO.getDefaultUrl() : providerVO.getContentName();
          channel = new ChannelVO(channelName , new ArrayList<VideoInfoVO>());
      }
      fragment.channelVO = channel;
      fragment.providerVO = providerVO;
      return fragment;
   }
   
   /**
    * Returns 0 rather than failing while the channel or its list is missing.
    */
   public int getVideosSize()
   {
       return (channelVO != null && channelVO.getVideoList() != null) ?  channelVO.getVideoList().size() : 0;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // A fragment that the system recreates has only its saved state: its channel is built again
      // from the saved provider.
      if (channelVO == null && savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT))
      {
          // Rebuilding through newInstance applies the same naming rules as the first creation.
          ChannelFragment saved = newInstance((ProviderVO) savedInstanceState.getSerializable(KEY_CONTENT), 0, 0);
          providerVO = saved.providerVO;
          channelVO = saved.channelVO;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putSerializable(KEY_CONTENT, providerVO);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {  
       
       viewFlipper = (ViewFlipper)inflater.inflate(R.layout.channel_list, null);
       
   
        Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        // Both fades run for 700 ms.
        in.setDuration(700);
        out.setDuration(700);
        // Makes the first child shown also fade in, not only later flips.
        viewFlipper.setAnimateFirstView(true);
        viewFlipper.setAnimation( in );
        viewFlipper.setInAnimation( in );
        viewFlipper.setOutAnimation( out );
        
        View progress = viewFlipper.findViewById( R.id.loading );

        Animation right_to_left = AnimationUtils.loadAnimation( getActivity(), R.anim.main_load );
        
        progress.setAnimation( right_to_left );
       
        final ListView listView = (ListView)viewFlipper.findViewById( R.id.list_view );
        // The adapter is created here, so onChange stays a no-op until the view exists.
        multipleViewAdapter = new ChannelMultipleViewAdapter(getActivity(), imageLoader, UserData.options, channelVO.getChannelType());
        multipleViewAdapter.setOnItemClickListener( new ChannelMultipleViewAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Bitmap bitmap, VideoInfoVO videoInfo)
            {
                EasyTracker easyTracker = EasyTracker.getInstance();
                easyTracker.setContext(getActivity());
                // Event action is the video's pCode, label its embed code, value 1.
                EasyTracker.getTracker().sendEvent(UserData.CATEGORY_START_SCREEN_SELECT_VIDEO, videoInfo.getPCode(), videoInfo.getEmbedCode(), 1L);
                Intent intent = new Intent(getActivity(), LokiActivity.class);
                intent.setData( Uri.parse("ooyala://" + videoInfo.getPCode() + "/" + videoInfo.getEmbedCode() + "/app"));
                startActivity(intent);
            }
            
        } );
        listView.setAdapter(multipleViewAdapter);
        // The adapter receives the channel's list object itself; later steps clear and refill that
        // same list, then call notifyDataSetChanged.
        multipleViewAdapter.setItems(channelVO.getVideoList());
        // Pauses image loading while the list scrolls and while it flings.
        listView.setOnScrollListener( new PauseOnScrollListener(imageLoader, true, true) );
        
        // History is read from the database on every view creation. The onChange call below
        // reaches refreshHistory, which reads it a second time and flips to the list. dbAdapter is
        // only assigned here, and refreshHistory depends on it.
        if (providerVO.getChannelType().equals(ChannelType.history))
        {
            channelVO.getVideoList().clear();
            dbAdapter = new DBAdapter(getActivity());
            channelVO.getVideoList().addAll(dbAdapter.findHistory());
            onChange();
        } 
        else
        {
            refreshChannel();
        }
        
        return viewFlipper;
   }
   
   /**
    * Does nothing while an earlier task is pending or running. If the list already holds videos,
    * for example when the view is created again, they are shown without a network call. Otherwise
    * a new task loads them.
    */
   private void refreshChannel()
   {
       if (channelLoadTask == null || channelLoadTask.getStatus().equals( AsyncTask.Status.FINISHED ))
       {
           
           if (channelVO.getVideoList().size() > 0)
           {
               multipleViewAdapter.setItems(channelVO.getVideoList());
               multipleViewAdapter.notifyDataSetChanged();
               switchToGridLayout();
           }
           else
           {
               channelLoadTask = new ChannelLoadTask(getActivity()) {
                   @Override
                   protected void onPreExecute() 
                   {
                       super.onPreExecute();
                       // Runs on the UI thread before the background work, so the loading view
                       // shows during the fetch.
                       switchToProgressLayout();
                   }
                   @Override
                   protected void onPostExecute(List<VideoInfoVO> videoInfoVO)
                   {
                       // The result replaces the list. After every attempt has failed it is empty,
                       // and an empty list is then shown.
                       channelVO.getVideoList().clear();
                       channelVO.getVideoList().addAll( videoInfoVO );
                       multipleViewAdapter.setItems(channelVO.getVideoList());
                       multipleViewAdapter.notifyDataSetChanged();
                       switchToGridLayout();
                   }
               };
               // The task receives this same provider object. ChannelLoadTask may change its URLs
               // and name in place, and those changes are what onSaveInstanceState later saves.
               channelLoadTask.execute( new ProviderVO[]{providerVO} );
           }
       }
   }
   
   /**
    * History always reloads. Other channels reload only when the adapter shows nothing: they fetch
    * if the list is empty, or rebind the existing videos otherwise.
    */
   @Override
   public void onChange()
   {
       if (multipleViewAdapter != null)
       {
           if (providerVO.getChannelType().equals( ChannelType.history))
           {
               refreshHistory();
           }
           else if (multipleViewAdapter.getCount() <= 0)
           {
               if (channelVO.getVideoList().size() == 0)
               {
                   refreshChannel();
               }
               else
               {
                   multipleViewAdapter.setItems(channelVO.getVideoList());
                   multipleViewAdapter.notifyDataSetChanged();
                   switchToGridLayout();
               }
           }
       }
   }
   
   /**
    * The index check keeps repeated calls from stepping past the loading view.
    */
   private void switchToProgressLayout()
   {
       if (viewFlipper.getDisplayedChild() > 0)
       {
           viewFlipper.showPrevious();
       }
   }
   
   /**
    * Flips only from child 0, so repeated calls leave the list in place.
    */
   private void switchToGridLayout()
   {
       if (viewFlipper.getDisplayedChild() == 0)
       {
           viewFlipper.showNext();
       }
   }
   
   /**
    * Needs dbAdapter, which onCreateView sets only for history channels; onChange routes only
    * those here.
    */
   private void refreshHistory()
   {
      channelVO.getVideoList().clear();
      channelVO.getVideoList().addAll(dbAdapter.findHistory());
      multipleViewAdapter.setItems(channelVO.getVideoList());
      multipleViewAdapter.notifyDataSetChanged();
      switchToGridLayout();
   }
   
   

}
