package com.valvano.matrix.adapter

import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.PlayControll

/**
 * Keeps one PlayControll per adapter position in players, so a stream survives rebinding of its
 * row.
 */
class PlayerAdapter(val data: List<DeviceInfo>) : RecyclerView.Adapter<PlayerAdapter.MyHolder>() {

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playerView : TextureView = itemView.findViewById(R.id.surfaceView)
    }
    val players = mutableListOf<PlayControll>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerAdapter.MyHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_playview, parent, false)
        return MyHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: PlayerAdapter.MyHolder, position: Int) {
        // The first bind of a position creates a player on this holder's view; later binds reuse
        // the stored player, move it to this holder's view and switch it to the row's groupIp.
        if(position >= players.size){
            players.add(PlayControll(holder.playerView,data[position].groupIp))
        }else{
            players[position].addPlayView(holder.playerView)
            players[position].play(data[position].groupIp)
        }
    }

    /**
     * Only valid for positions that have been bound at least once.
     */
    fun getRtpInfo(position: Int) : PlayControll{
        return players[position]
    }
}
