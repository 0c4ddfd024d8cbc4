/*
 * Shows the table of contents of the book currently open in the shared BookPlayer, using the PDF
 * when one is loaded and the EPUB otherwise. onCreate copies that document's entries into a local
 * list, hands it to TocAdapter for the list view, and hides the list when there are no entries.
 * onItemClick takes the tapped entry from the adapter, moves the active reader to it, starts the
 * matching viewer and closes this screen. The back button and each edge view only close the
 * screen.
 */
package com.melveto.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.databinding.ActivityTocBinding
import com.melveto.bookplayer.databinding.TocItemBinding
import com.melveto.epubreader.EpubDocument
import com.melveto.pdfreader.PdfPlayer
import com.melveto.sunny.TocItem

class TocActivity : AppCompatActivity(), AdapterView.OnItemClickListener
{
    private var epubDocument: EpubDocument? = null
    private var pdfPlayer: PdfPlayer? = null
    private lateinit var binding: ActivityTocBinding
    private var toc: ArrayList<TocItem>? = null
    private var adapter: TocAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = ActivityTocBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pdfPlayer = BookPlayer.instance.pdfPlayer
        epubDocument = BookPlayer.instance.epubDocument

        // Both readers are read once from BookPlayer; with neither set there is nothing to list,
        // so the activity closes before any listeners are attached.
        if ((pdfPlayer == null) && (epubDocument == null))
        {
            finish()
            return
        }

        binding.tocMenu.backBtn.setOnClickListener { finish() }
        // The edge views are nullable in the binding, so a layout without them simply skips these
        // listeners.
        binding.top?.setOnClickListener { finish() }
        binding.bottom?.setOnClickListener { finish() }
        binding.left?.setOnClickListener { finish() }
        binding.right?.setOnClickListener { finish() }

        // If both a PDF and an EPUB are set, only the PDF contents are listed, and onItemClick
        // checks in the same order so taps go to the same reader.
        if (pdfPlayer != null)
        {
            val pdfToc = pdfPlayer!!.tocList

            if ((pdfToc != null) && pdfToc.isNotEmpty())
            {
                // toc stays null when the source list is null or empty, which sends control to the
                // INVISIBLE branch below.
                toc = ArrayList()
                toc!!.addAll(pdfToc)
            }
        }
        else if (epubDocument != null)
        {
            val epubToc = epubDocument!!.toc

            if ((epubToc != null) && epubToc.isNotEmpty())
            {
                toc = ArrayList()
                toc!!.addAll(epubToc)
            }
        }

        if ((toc != null) && toc!!.isNotEmpty())
        {
            adapter = TocAdapter(this, R.layout.toc_item, toc!!)
            binding.tocList.adapter = adapter
            binding.tocList.onItemClickListener = this
        }
        else
        {
            // INVISIBLE rather than GONE keeps the list's space in the layout.
            binding.tocList.visibility = View.INVISIBLE
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, pos: Int, id: Long)
    {
        val item = adapter!!.getItem(pos)!!
        if (pdfPlayer != null)
        {
            pdfPlayer!!.loadPage(item.page)
            startActivity(Intent(this, PdfViewerActivity::class.java))
            finish()
        }
        else if (epubDocument != null)
        {
            // The EPUB entry's content string is split by EpubDocument into a content name and an
            // in-document link, which loadId uses together to position the reader before the
            // viewer opens.
            val content = item.content
            val contentName = EpubDocument.findContentName(content)
            val link = EpubDocument.findLink(content)
            epubDocument!!.loadId(contentName, link)
            startActivity(Intent(this, Epub30ViewerActivity::class.java))
            finish()
        }
    }

    private inner class TocAdapter(context: Context, resource: Int, objects: ArrayList<TocItem>)
        : ArrayAdapter<TocItem>(context, resource, objects)
    {
        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val view: View
            val binding: TocItemBinding

            if (convertView == null)
            {
                binding = TocItemBinding.inflate(inflater, parent, false)
                view = binding.root
            }
            else
            {
                view = convertView
                // A recycled row is rebound rather than inflated again.
                TocItemBinding.bind(view).also { binding = it }
            }

            val text = binding.text
            // Reading toc directly matches getItem because this same list was passed to the
            // adapter.
            val item = toc!![position]

            // For example, depth 2 and label "Intro" produce four spaces followed by "Intro";
            // depth 0 leaves the label unindented.
            var message = ""

            // Indent the label by two spaces per depth level
            for (i in 0 until item.depth)
                message += "  "

            message += item.label
            text.text = message
            return view
        }
    }
}
