/*
 * Builds the launcher list of commissions from two parallel string arrays and stores the pairs in
 * the shared companion list. Tapping a row starts PasteActivity with that row's id as the
 * "commissionId" extra. The adapter shows names by position, and staticCommissionList holds
 * entries in the same order, so a tapped position picks its own id.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

class CommissionActivity : AppCompatActivity() {

    data class Commission(val commissionId: String, val name: String)

    companion object {
        // Filled from res/values/arrays.xml when the list opens; PasteActivity reads the names here.
        val staticCommissionList = mutableListOf<Commission>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ids = resources.getStringArray(R.array.commission_ids)
        val names = resources.getStringArray(R.array.commission_names)
        // Clearing first means a second onCreate refills the list instead of appending duplicates;
        // zip pairs ids with names by position and stops at the shorter array.
        staticCommissionList.clear()
        ids.zip(names).mapTo(staticCommissionList) { (id, name) -> Commission(id, name) }

        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, PasteActivity::class.java)
            intent.putExtra("commissionId", staticCommissionList[position].commissionId)
            startActivity(intent)
        }
        setContentView(listView)
    }
}
