/*
 * Gives base.BaseFragment a second name in this package.
 */
package fragments

typealias BaseFragment = base.BaseFragment
