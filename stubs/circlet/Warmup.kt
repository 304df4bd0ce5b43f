// Stand-in for the client library's warm-up selector model.
package circlet.rd.warmup

class WarmupSelectorVm
