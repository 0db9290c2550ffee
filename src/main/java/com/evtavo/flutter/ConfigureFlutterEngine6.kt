/*
 * Forwards to MainActivity.openChatWithRider with null as the last argument; a null riderId is
 * passed as the text "null".
 */
package com.evtavo.flutter

suspend fun configureFlutterEngine6(activity: MainActivity,riderId: String?,vendorId: String,jobId: String,agentName: String){
    MainActivity.openChatWithRider(activity,riderId.toString(),vendorId,jobId,agentName,null)
}
