/*
 * Shows one page of the intro, with its title, text, picture and colour passed in the fragment's
 * arguments.
 */
package com.velnozo.dolphindict.controller

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velnozo.dolphindict.R
import kotlinx.android.synthetic.main.fragment_intro.*

/**
 * One intro slide: a title, a description and a picture on its own background colour.
 */
class IntroFragment : Fragment() {
    companion object {
        /**
         * The values go into arguments rather than fields, because the system rebuilds a fragment
         * with its empty constructor and only the arguments survive. image is a drawable resource
         * id, while bgColor is the colour value itself, not a resource id.
         */
        fun create(title: String, desc: String, image: Int, bgColor: Int): IntroFragment {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("desc", desc)
            bundle.putInt("image", image)
            bundle.putInt("bgColor", bgColor)
            val fragment = IntroFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_intro, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the fragment was made without create.
        val args = arguments!!
        view.setBackgroundColor(args.getInt("bgColor"))
        text_title.text = args.getString("title")
        text_desc.text = args.getString("desc")
        image.setImageResource(args.getInt("image"))
    }
}
