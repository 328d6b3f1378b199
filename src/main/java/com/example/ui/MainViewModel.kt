/*
 * Holds the app's screen state as flows and builds its own Room database, Retrofit client and
 * preferences, which it shares with a repository and a call-log reader. Sign-in runs as a small
 * state machine: a request call stores the mobile and switches authMode to a VERIFY mode, and the
 * matching verify call either returns to LOGIN (registration) or stores a session whose token
 * drives authState. _currentMobile and _currentName carry values from the request step to the
 * verify and resend steps, so a verify call must follow a successful request. Contacts and call
 * logs are read on the IO dispatcher, and fetchCallLogs labels its groups from the already loaded
 * _phoneContacts.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.example.data.api.FarmerApiService
import com.example.data.db.AppDatabase
import com.example.data.db.SessionEntity
import com.example.data.prefs.SyncPreferences
import com.example.data.repository.ApiException
import com.example.data.repository.FarmerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The database belongs to this view model and is closed in onCleared. With the destructive
     * fallback, a schema change that has no migration drops and recreates the tables, which loses
     * the stored session and cached farmers.
     */
    private val db = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "farmers-db"
    ).fallbackToDestructiveMigration().build()

    /**
     * The base URL comes from the "api.base.url" system property when it is set. BASIC logging
     * records request and response lines only, not headers or bodies.
     */
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("api.base.url") ?: "https://admin.backend.example/api/")
        .addConverterFactory(MoshiConverterFactory.create())
        .client(okhttp3.OkHttpClient.Builder().addInterceptor(okhttp3.logging.HttpLoggingInterceptor().apply {
            level = okhttp3.logging.HttpLoggingInterceptor.Level.BASIC
        }).build())
        .build()
        .create(FarmerApiService::class.java)

    private val prefs = SyncPreferences(application)
    /**
     * The repository gets the same DAOs that this class also uses directly, so a session it writes
     * or clears reaches authState through the same session flow.
     */
    private val repository = FarmerRepository(api, db.farmerDao(), db.sessionDao(), prefs)
    private val callLogManager = com.example.data.CallLogManager(application)

    /**
     * Kept in display-name order with duplicate number strings removed; fetchCallLogs reads it to
     * match callers to contacts.
     */
    private val _phoneContacts = MutableStateFlow<List<PhoneContact>>(emptyList())
    val phoneContacts: StateFlow<List<PhoneContact>> = _phoneContacts.asStateFlow()

    private val _callLogs = MutableStateFlow<List<com.example.data.CallLogEntry>>(emptyList())
    val callLogs: StateFlow<List<com.example.data.CallLogEntry>> = _callLogs.asStateFlow()

    /**
     * One entry per caller key, built by fetchCallLogs.
     */
    private val _groupedCallLogs = MutableStateFlow<List<com.example.data.GroupedCallLog>>(emptyList())
    val groupedCallLogs: StateFlow<List<com.example.data.GroupedCallLog>> = _groupedCallLogs.asStateFlow()

    /**
     * Reads phone data rows, so a contact with several numbers gives several entries. If the query
     * throws, the error is printed and the rows read so far are still deduplicated and published.
     */
    fun fetchPhoneContacts() {
        viewModelScope.launch(Dispatchers.IO) {
            val contacts = mutableListOf<PhoneContact>()
            try {
                val cursor = getApplication<Application>().contentResolver.query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null,
                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                )
                cursor?.use {
                    val idIndex = it.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val nameIndex = it.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numberIndex = it.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)

                    while (it.moveToNext()) {
                        // A missing column gives an empty id, the name "Unknown" or an empty
                        // number for every row.
                        val id = if (idIndex != -1) it.getString(idIndex) else ""
                        val name = if (nameIndex != -1) it.getString(nameIndex) else "Unknown"
                        val numberRaw = if (numberIndex != -1) it.getString(numberIndex) else ""
                        // Rows without a usable number are skipped.
                        if (numberRaw.isNotBlank()) {
                            contacts.add(PhoneContact(id, name, numberRaw))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Deduplicate by number
            val seen = mutableSetOf<String>()
            val distinctContacts = mutableListOf<PhoneContact>()
            for (contact in contacts) {
                // Matching is on exact text, so "+8801712345678" and "01712345678" both stay; for
                // identical text the first name in ascending order wins.
                if (seen.add(contact.number)) {
                    distinctContacts.add(contact)
                }
            }
            _phoneContacts.value = distinctContacts
        }
    }

    /**
     * True only while the stored session has a token. The flow stays active for 5 seconds after
     * the last collector leaves, and it starts as false until the database emits.
     */
    val authState: StateFlow<Boolean> = db.sessionDao().getSessionFlow().map { it?.token != null }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val hasSeenOnboarding = prefs.onboardingFlow
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5000), false)

    init {
        // Check the stored session on startup
        viewModelScope.launch {
            // Nothing is checked when no token is stored.
            val session = db.sessionDao().getSession()
            if (session?.token == null) return@launch

            // The boolean from syncFarmersIfNeeded is treated as whether the stored token is still
            // accepted.
            val tokenIsValid = repository.syncFarmersIfNeeded()
            if (!tokenIsValid) {
                // Session is no longer valid → force re-login
                logout()
            }
        }
    }

    /**
     * The write runs in the view model scope; hasSeenOnboarding updates once the preference flow
     * emits.
     */
    fun completeOnboarding() {
        viewModelScope.launch {
            prefs.setOnboardingCompleted()
        }
    }

    /**
     * Every session of the auth flow starts at LOGIN; the request and verify calls move it between
     * modes.
     */
    private val _authMode = MutableStateFlow(AuthMode.LOGIN)
    val authMode = _authMode.asStateFlow()

    private val _currentMobile = MutableStateFlow("")
    val currentMobile = _currentMobile.asStateFlow()

    private val _currentName = MutableStateFlow("")
    val currentName = _currentName.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError = _loginError.asStateFlow()

    private val _renewUrl = MutableStateFlow<String?>(null)
    val renewUrl = _renewUrl.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Switching modes clears both the error and the renew link, so callers that want to show a
     * message in the new mode set _loginError after calling this.
     */
    fun setAuthMode(mode: AuthMode) {
        _authMode.value = mode
        _loginError.value = null
        _renewUrl.value = null
    }

    /**
     * ANDROID_ID is sent as device_mac in the login request; a null value becomes a fixed
     * placeholder.
     */
    private fun getDeviceId(): String {
        val id = android.provider.Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        return id ?: "unknown_device"
    }

    /**
     * The name is stored before the call so resendOtp can repeat it, while the mobile is stored
     * only once the server reports "otp_sent".
     */
    fun requestRegisterOtp(name: String, mobile: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _loginError.value = null
            _currentName.value = name
            
            val req = com.example.data.api.AuthActionRequest(
                action = "register",
                name = name,
                mobile = mobile
            )
            val result = repository.authAction(req)
            if (result.isSuccess) {
                val res = result.getOrNull()
                if (res?.status == "otp_sent") {
                    _currentMobile.value = mobile
                    setAuthMode(AuthMode.VERIFY_REGISTER)
                } else if (res?.status == "already_registered") {
                    setAuthMode(AuthMode.LOGIN)
                    _loginError.value = res.message ?: "Already registered. Please login."
                } else {
                    _loginError.value = res?.error ?: "Registration failed."
                }
            } else {
                // An ApiException may carry a renew link; it is published only when not blank, and
                // the other failures show their message or "Network error".
                val e = result.exceptionOrNull()
                if (e is ApiException) {
                    _loginError.value = e.message
                    if (e.renewUrl.isNotBlank()) {
                        _renewUrl.value = e.renewUrl
                    }
                } else {
                    _loginError.value = e?.message ?: "Network error"
                }
            }
            // Loading is cleared after every branch that returns a result.
            _isLoading.value = false
        }
    }

    /**
     * Does nothing when no mobile is stored or when the mode is not a VERIFY mode; otherwise it
     * repeats the request for that mode, which sets the same mode again and clears the error.
     */
    fun resendOtp() {
        val mobile = _currentMobile.value
        if (mobile.isBlank()) return
        if (_authMode.value == AuthMode.VERIFY_LOGIN) {
            requestLoginOtp(mobile)
        } else if (_authMode.value == AuthMode.VERIFY_REGISTER) {
            requestRegisterOtp(_currentName.value, mobile)
        }
    }

    fun clearError() {
        _loginError.value = null
    }

    /**
     * Asks the server to send a login OTP; only the "otp_sent" status moves on to VERIFY_LOGIN.
     */
    fun requestLoginOtp(mobile: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _loginError.value = null
            _renewUrl.value = null
            
            val req = com.example.data.api.AuthActionRequest(
                action = "check_login",
                mobile = mobile
            )
            val result = repository.authAction(req)
            if (result.isSuccess) {
                val res = result.getOrNull()
                if (res?.status == "otp_sent") {
                    _currentMobile.value = mobile
                    setAuthMode(AuthMode.VERIFY_LOGIN)
                } else {
                    // The server's error text takes precedence over its message, then a fixed
                    // fallback.
                    _loginError.value = res?.error ?: res?.message ?: "Failed to send OTP."
                }
            } else {
                val e = result.exceptionOrNull()
                if (e is ApiException) {
                    _loginError.value = e.message
                    if (e.renewUrl.isNotBlank()) {
                        _renewUrl.value = e.renewUrl
                    }
                } else {
                    _loginError.value = e?.message ?: "Network error"
                }
            }
            _isLoading.value = false
        }
    }

    /**
     * Uses the mobile saved by requestRegisterOtp, so it must follow a successful registration
     * request.
     */
    fun verifyRegisterOtp(otp: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _loginError.value = null
            
            val req = com.example.data.api.AuthActionRequest(
                action = "verify_otp",
                mobile = _currentMobile.value,
                otp = otp,
                purpose = "register"
            )
            val result = repository.authAction(req)
            if (result.isSuccess) {
                val res = result.getOrNull()
                if (res?.status == "verified") {
                    // A successful registration does not sign in: it returns to LOGIN and uses the
                    // error slot to show the success message.
                    setAuthMode(AuthMode.LOGIN)
                    _loginError.value = "Registration successful. Please login."
                } else {
                    _loginError.value = res?.error ?: "Verification failed."
                }
            } else {
                val e = result.exceptionOrNull()
                if (e is ApiException) {
                    _loginError.value = e.message
                    if (e.renewUrl.isNotBlank()) {
                        _renewUrl.value = e.renewUrl
                    }
                } else {
                    _loginError.value = e?.message ?: "Network error"
                }
            }
            _isLoading.value = false
        }
    }

    /**
     * Sends the OTP together with the device id and model name; success both stores the session
     * and starts a farmer sync.
     */
    fun verifyLoginOtp(otp: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _loginError.value = null
            _renewUrl.value = null
            
            val deviceId = getDeviceId()
            val deviceName = android.os.Build.MODEL ?: "Android Device"
            
            val req = com.example.data.api.AuthActionRequest(
                action = "login",
                mobile = _currentMobile.value,
                otp = otp,
                device_mac = deviceId,
                device_name = deviceName
            )
            val result = repository.authAction(req)
            if (result.isSuccess) {
                val res = result.getOrNull()
                // Both the "success" status and a token are needed; a success status without a
                // token falls through to the error branch.
                if (res?.status == "success" && res.token != null) {
                    val session = SessionEntity(
                        token = res.token,
                        name = res.name ?: "",
                        mobile = res.mobile ?: "",
                        expireAt = res.expire_at
                    )
                    // Inserting the session makes authState emit true through the session flow.
                    // The forced sync's result is not checked here.
                    db.sessionDao().insertSession(session)
                    // Start syncing farmers
                    repository.syncFarmersIfNeeded(force = true)
                } else {
                    _loginError.value = res?.error ?: "Login failed."
                }
            } else {
                val e = result.exceptionOrNull()
                if (e is ApiException) {
                    _loginError.value = e.message
                    if (e.renewUrl.isNotBlank()) {
                        _renewUrl.value = e.renewUrl
                    }
                } else {
                    _loginError.value = e?.message ?: "Network error"
                }
            }
            _isLoading.value = false
        }
    }

    /**
     * Clearing the session turns authState false, and the cached farmers are removed with it; init
     * also calls this when the stored token is rejected.
     */
    fun logout() {
        viewModelScope.launch {
            db.sessionDao().clearSession()
            db.farmerDao().deleteAll()
            setAuthMode(AuthMode.LOGIN)
        }
    }

    /**
     * Groups call-log entries by caller and labels each group, preferring contact names, then
     * names from the call log, then farmer records.
     */
    fun fetchCallLogs() {
        viewModelScope.launch(Dispatchers.IO) {
            val logs = callLogManager.getCallLogs()
            _callLogs.value = logs

            val groupsMap = mutableMapOf<String, MutableList<com.example.data.CallLogEntry>>()
            for (log in logs) {
                // With seven or more digits the key is the last ten, so "+880 1712-345678" and
                // "01712345678" both become "1712345678". Shorter numbers group by trimmed
                // lowercase text, and each blank number forms its own "unknown_<date>" group
                // unless two calls share a date.
                val rawNum = log.number.replace("[^0-9]".toRegex(), "")
                val key = if (rawNum.length >= 7) {
                    rawNum.takeLast(10)
                } else {
                    if (log.number.isNotBlank()) log.number.trim().lowercase() else "unknown_${log.date}"
                }
                groupsMap.getOrPut(key) { mutableListOf() }.add(log)
            }

            val finalGroups = mutableListOf<com.example.data.GroupedCallLog>()
            for ((key, records) in groupsMap) {
                // Sorting newest first makes the first record the latest call, whose number and
                // name label the group.
                records.sortByDescending { it.date }
                val latest = records.first()
                val totalCount = records.size

                // For seven or more digits this equals the group key; for shorter numbers it keeps
                // all digits, which may be empty.
                val normLatest = latest.number.replace("[^0-9]".toRegex(), "")
                val shortLatest = if (normLatest.length >= 7) normLatest.takeLast(10) else normLatest

                // Look up if saved in contacts
                var matchingContact: PhoneContact? = null
                // Every contact is scanned for each group, so the cost grows with contacts times
                // groups.
                for (c in _phoneContacts.value) {
                    val cNorm = c.number.replace("[^0-9]".toRegex(), "")
                    // A contact matches when its digits end with the short number (equal them, when
                    // the call has fewer than 7 digits), or when its raw text equals the call's number
                    // exactly. The first match in list order (display name ascending) wins.
                    if ((cNorm.isNotEmpty() && shortLatest.isNotEmpty() && (if (shortLatest.length >= 7) cNorm.endsWith(shortLatest) else cNorm == shortLatest)) || c.number == latest.number) {
                        matchingContact = c
                        break
                    }
                }

                // Look up in local farmer database
                var matchingFarmer: com.example.data.db.FarmerEntity? = null
                // With fewer than 7 digits the farmer lookup is skipped: as a suffix they would match
                // another number.
                if (shortLatest.length >= 7) {
                    try {
                        matchingFarmer = db.farmerDao().getFarmerByShortPhone(shortLatest)
                    } catch (e: Exception) {
                        // safely ignore
                    }
                }

                // A call counts as saved when a contact matched or when the call log itself
                // carries a name.
                val isSaved = matchingContact != null || !latest.name.isNullOrBlank()
                val isFarmer = matchingFarmer != null

                // Display logic: contact name > native saved name of recent > farmer name > number > "Unknown Caller"
                val finalDisplayName = when {
                    !matchingContact?.name.isNullOrBlank() -> matchingContact!!.name
                    !latest.name.isNullOrBlank() -> latest.name!!
                    matchingFarmer != null -> matchingFarmer.name
                    // The literal "Unknown Number" is not shown as a name and falls through to
                    // "Unknown Caller".
                    latest.number.isNotBlank() && latest.number != "Unknown Number" -> latest.number
                    else -> "Unknown Caller"
                }

                // A farmer's location joins the non-blank parts: village "A", blank union and
                // upazilla "C" gives "Farmer • A, C"; all blank gives "Registered Farmer".
                val finalSubtitle = when {
                    matchingFarmer != null -> {
                        val location = listOf(matchingFarmer.village, matchingFarmer.unionName, matchingFarmer.upazilla)
                            .filter { !it.isNullOrBlank() }
                            .joinToString(", ")
                        if (location.isNotBlank()) "Farmer • $location" else "Registered Farmer"
                    }
                    matchingContact != null -> "Saved Contact • ${matchingContact.number}"
                    // When the shown name came from the call log or a farmer, the raw number
                    // becomes the subtitle unless it is blank or the same as the shown name.
                    !latest.name.isNullOrBlank() && latest.number.isNotBlank() && latest.name != latest.number -> latest.number
                    latest.number.isNotBlank() && latest.number != finalDisplayName -> latest.number
                    finalDisplayName == "Unknown Caller" -> "Unknown or Private Number"
                    else -> null
                }

                // A blank number falls back to the group key, which is then the "unknown_<date>"
                // text.
                finalGroups.add(
                    com.example.data.GroupedCallLog(
                        number = if (latest.number.isNotBlank()) latest.number else key,
                        displayName = finalDisplayName,
                        subtitle = finalSubtitle,
                        isSavedInContacts = isSaved,
                        isFarmer = isFarmer,
                        latestCallDate = latest.date,
                        latestCallType = latest.type,
                        latestCallDuration = latest.duration,
                        totalCallsCount = totalCount,
                        callHistory = records.map { r -> com.example.data.CallRecord(r.id, r.number, r.name, r.date, r.type, r.duration) }
                    )
                )
            }

            // Published once, after all groups are built; the order is that in which each key
            // first appears in the call-log list, as mutableMapOf keeps insertion order.
            _groupedCallLogs.value = finalGroups
        }
    }

    /**
     * Closes the database that this view model opened in its field initializer.
     */
    override fun onCleared() {
        db.close()
    }
}
