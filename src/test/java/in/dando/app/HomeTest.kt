package `in`.dando.app

import `in`.dando.app.Stubs.start
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun setUp() { Stubs.reset() }

    @Test fun startWithNobodySignedInEndsOnLogin() {
        val home = start(HomeActivity::class.java)
        assertTrue(home.isFinishing)
        Stubs.next(home, LoginActivity::class.java)
    }
}
