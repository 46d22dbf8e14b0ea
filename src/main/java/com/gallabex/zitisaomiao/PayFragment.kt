/*
 * Shows fragment_pay via Fragment's layout constructor, adding no behavior.
 */
package com.gallabex.zitisaomiao

import androidx.fragment.app.Fragment

class PayFragment : Fragment(R.layout.fragment_pay)
