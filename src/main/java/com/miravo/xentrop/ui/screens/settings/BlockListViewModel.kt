/*
 * Keeps the settings screen's list of blocked contacts in step with the contact DAO and lets the
 * screen unblock one. Unblocking only writes the flag to the database; the list itself changes
 * only when the collected query emits again.
 */
package com.miravo.xentrop.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.data.entity.ContactEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BlockListViewModel : ViewModel() {
    private val app = XentropApp.instance
    private val _blockedContacts = MutableStateFlow<List<ContactEntity>>(emptyList())
    val blockedContacts: StateFlow<List<ContactEntity>> = _blockedContacts.asStateFlow()

    init {
        loadBlocked()
    }

    private fun loadBlocked() {
        viewModelScope.launch {
            // This collection runs until viewModelScope is cancelled, and each emitted list
            // replaces the exposed one. Until the first emission, observers see an empty list.
            app.database.contactDao().getBlockedContacts().collect { list ->
                _blockedContacts.value = list
            }
        }
    }

    fun unblockContact(contact: ContactEntity) {
        viewModelScope.launch {
            // The contact is matched by its publicKey, and the local list is never edited
            // directly.
            app.database.contactDao().updateBlockStatus(contact.publicKey, false)
        }
    }
}
