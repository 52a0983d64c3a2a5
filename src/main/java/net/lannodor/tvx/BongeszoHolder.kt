package net.lannodor.tvx

import android.view.View

import androidx.recyclerview.widget.RecyclerView

// A böngésző listájának egyszerű ViewHolder-e: csak a sor nézetét tartja
class BongeszoHolder(view: View) : RecyclerView.ViewHolder(view)
