/*
 * Shows a two-column grid of social links for the club name saved in TinyDB and opens a tapped
 * link in WebViewActivity. onCreate reads clubName, sets it as the title, sets up the grid, then
 * fills linksList and attaches LinkAdapter. The adapter reads linksList directly, so the list must
 * be filled before the adapter is set. A tap passes the URL by storing it in TinyDB under linkUrl,
 * not as an Intent extra.
 */
package com.quavarix.mkeka

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_club_links.*
import java.util.ArrayList

class ClubLinksActivity : AppCompatActivity() {

    /**
     * Backing data for LinkAdapter, which keeps no copy of its own; filled once in onCreate.
     */
    var linksList: MutableList<ClubLink> = ArrayList()
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club_links)

        tinyDB = TinyDB(this)

        val clubName = tinyDB.getString("clubName")
        // The action bar is forced non-null, so the activity's theme must supply one or this line
        // throws.
        supportActionBar!!.title = clubName
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        setLayoutManager()

        // Any name other than exactly Yanga, including an empty value, falls through to the Simba
        // list.
        if (clubName == "Yanga"){
            yangaLinks()
        }else{
            simbaLinks()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow only finishes this activity, returning to the one beneath it on the back
        // stack.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun isConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports true whenever the system has an active network entry.
        return cm.activeNetworkInfo != null
    }

    private fun simbaLinks(){
        // The third argument is a key that onBindViewHolder matches to pick a drawable; it is not
        // an image URL.
        linksList.add(ClubLink("Facebook","https://facebook.com/simbatanzania","facebook"))
        linksList.add(ClubLink("Instagram","https://www.instagram.com/simbasctanzania","instagram"))
        linksList.add(ClubLink("Twitter","https://twitter.com/SimbaSCTanzania","twitter"))
        linksList.add(ClubLink("Youtube","https://www.youtube.com/channel/UC3W0zHzX_Iu3lJ20bOfYUeA","youtube"))

        links_listview.adapter = LinkAdapter()

    }

    private fun yangaLinks(){
        // The yangal key selects the club logo drawable in the adapter's when block.
        linksList.add(ClubLink("Website","https://www.yangasc.co.tz","yangal"))
        linksList.add(ClubLink("Instagram","https://www.instagram.com/yangasc","instagram"))
        linksList.add(ClubLink("Twitter","https://twitter.com/yangasc1935","twitter"))
        linksList.add(ClubLink("Facebook","https://facebook.com/yangasc1935","facebook"))

        links_listview.adapter = LinkAdapter()

    }

    private fun setLayoutManager(){
        // Adapter changes do not alter the RecyclerView's own size, so it can skip re-measuring
        // itself.
        links_listview.setHasFixedSize(true)
        // Two columns, filled left to right, so the four links form two rows.
        links_listview.layoutManager = GridLayoutManager(this,2)
    }

    inner class LinkAdapter : RecyclerView.Adapter<LinkAdapter.LinkViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.club_link_layout, parent, false)
            return LinkViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
            val linkTitle = linksList[position].linkTitle
            val linkImage = linksList[position].linkImage
            val linkUrl = linksList[position].linkUrl
            holder.card.findViewById<TextView>(R.id.tvLinkTitle).text =  linkTitle

            // Logo sized to a quarter of the screen height and half of its width
            val imageHeight = tinyDB.getInt("deviceHeight")/4
            val imageWidth = tinyDB.getInt("deviceWidth")/2

            // A key with no branch loads nothing, so a recycled card keeps whatever logo it last
            // showed.
            when (linkImage) {
                "facebook" -> {
                    // centerInside scales the logo to fit inside the box without cropping.
                    Picasso.get().load(R.drawable.facebook).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
                "instagram" -> {
                    Picasso.get().load(R.drawable.instagram).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
                "youtube" -> {
                    Picasso.get().load(R.drawable.youtube).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
                "simbal" -> {
                    Picasso.get().load(R.drawable.simbal).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
                "yangal" -> {
                    Picasso.get().load(R.drawable.yangal).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
                "twitter" -> {
                    Picasso.get().load(R.drawable.twitter).resize(imageWidth, imageHeight).centerInside()
                        .into(holder.card.findViewById<ImageView>(R.id.linkLogoView))
                }
            }

            // The listener captures this position's URL, and rebinding a recycled card replaces it
            // with the new link.
            holder.card.setOnClickListener {
                // The URL must be written before startActivity, because it travels through TinyDB
                // rather than the Intent.
                tinyDB.putString("linkUrl",linkUrl)
                val intent = Intent(this@ClubLinksActivity, WebViewActivity::class.java);
                startActivity(intent)
            }

        }

        override fun getItemCount(): Int {
            // The list is full before the adapter is attached, so no notify call is needed.
            return linksList.size
        }

        inner class LinkViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
