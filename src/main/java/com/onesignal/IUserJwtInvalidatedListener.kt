package com.onesignal

/** Told when the user's JWT is no longer valid. */
interface IUserJwtInvalidatedListener
