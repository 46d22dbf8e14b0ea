/*
 * Shows fragment_setting via Fragment's layout constructor, adding no behavior.
 */
package com.gallabex.zitisaomiao

import androidx.fragment.app.Fragment

class SettingFragment : Fragment(R.layout.fragment_setting)
