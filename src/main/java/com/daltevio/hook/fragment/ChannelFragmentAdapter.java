/*
 * Pages through a list of providers and creates a new ChannelFragment for each requested position.
 * Page titles are "Title " followed by the position, for example "Title 2".
 */
package com.daltevio.hook.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.daltevio.hook.vo.ProviderVO;

import java.util.List;

public class ChannelFragmentAdapter extends FragmentPagerAdapter
{
   private final FragmentManager fm;
   protected final List<ProviderVO> CONTENT;

   
   public ChannelFragmentAdapter(FragmentManager fm, List<ProviderVO> content)
   {
      super(fm); 
      this.fm = fm;
      CONTENT = content;
   }
   
   
   @Override
   public Fragment getItem(int position)
   {
      // The modulo keeps the index inside the list for any non-negative position.
      final ProviderVO providerVO = CONTENT.get(position % CONTENT.size());
      return ChannelFragment.newInstance(providerVO, position, CONTENT.size());
   }
   
   @Override
   public int getCount()
   {
      return CONTENT.size();
   }
   
   @Override
   public CharSequence getPageTitle(int position)
   {
      return "Title " + (position);
   }



}
