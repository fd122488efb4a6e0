/*
 * Declares the enums for campaign state, evaluation result codes, lifecycle events and session end
 * reasons, and pairs a session end reason with the test in-app that it ended.
 */
package models

import testdata.TestInAppMeta

enum class CampaignState { SHOWN }

enum class EvaluationStatusCode { SUCCESS, EXPIRY, CONTEXT_MISMATCH, ORIENTATION_NOT_SUPPORTED, CANCELLED_BEFORE_DELAY }

enum class LifecycleType { SHOWN, DISMISS }

enum class SessionTerminationReason { NEW_SESSION_STARTED, SESSION_TIMEOUT }

data class SessionTerminationMeta(val reason: SessionTerminationReason, val meta: TestInAppMeta)
