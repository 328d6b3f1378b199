package com.example.ui

/** One phone number of a contact in the phone's address book. */
data class PhoneContact(
    val id: String,
    val name: String,
    val number: String
)
